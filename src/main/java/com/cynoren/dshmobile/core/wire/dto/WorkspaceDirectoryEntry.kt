package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** One entry of a [WorkspaceDirectoryListing]. [size] is optional. */
@Serializable
data class WorkspaceDirectoryEntry(
    val name: String,
    val type: String,
    val size: Long? = null
)
