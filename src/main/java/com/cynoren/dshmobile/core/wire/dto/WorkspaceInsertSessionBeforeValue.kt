/*
 * Serializable wrapper around one WorkspaceView; the workspace field has no default, so decoding
 * requires it.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceInsertSessionBeforeValue(
    val workspace: WorkspaceView,
)
