/*
 * Serializable request naming a workspace and a session, with beforeSessionId optional and null by
 * default.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceInsertSessionBeforeRequest(
    val workspaceId: String,
    val sessionId: String,
    val beforeSessionId: String? = null,
)
