package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Envelope: `{workspace: WorkspaceView}`. */
@Serializable
data class WorkspaceValue(
    val workspace: WorkspaceView,
)
