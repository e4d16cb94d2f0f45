package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * A change reported for a workspace file. `absent` marks a file that no
 * longer exists; `version` may be null.
 */
@Serializable
data class WorkspaceFileChange(
    val absolutePath: String,
    val version: String? = null,
    val absent: Boolean = false,
)
