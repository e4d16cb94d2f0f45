/*
 * Serializable payload carrying a workspace ID and an optional second workspace ID.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing beforeWorkspaceId field takes its null default.
 */
@Serializable
data class WorkspaceInsertBeforeRequest(
    val workspaceId: String,
    val beforeWorkspaceId: String? = null,
)
