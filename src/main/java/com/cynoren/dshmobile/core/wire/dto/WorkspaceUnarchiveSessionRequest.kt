/*
 * Serializable request body holding a single session id, required on decode since it has no
 * default.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceUnarchiveSessionRequest(
    val sessionId: String,
)
