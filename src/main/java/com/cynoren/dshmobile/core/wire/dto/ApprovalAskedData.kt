/*
 * Serializable approval request for a tool; callId and reason default to null when absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalAskedData(
    val id: String,
    val toolName: String,
    val callId: String? = null,
    val reason: String? = null,
)
