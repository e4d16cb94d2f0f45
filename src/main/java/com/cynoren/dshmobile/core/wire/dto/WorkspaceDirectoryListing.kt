package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Workspace directory listing payload. */
@Serializable
data class WorkspaceDirectoryListing(
    val path: String,
    val entries: List<WorkspaceDirectoryEntry>,
    val truncated: Boolean
)
