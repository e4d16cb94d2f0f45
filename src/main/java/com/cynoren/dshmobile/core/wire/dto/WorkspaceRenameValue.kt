/*
 * Serializable wrapper holding one WorkspaceView, which must itself have a serializer.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceRenameValue(val workspace: WorkspaceView)
