package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** A frame of the `workspaceFiles/changes` stream; [change] names the file that changed, if any. */
@Serializable
data class WorkspaceFileWatchFrame(
    val type: String,
    val change: WorkspaceFileChange? = null,
)
