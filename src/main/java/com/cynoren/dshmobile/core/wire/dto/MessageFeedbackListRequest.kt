/*
 * Serializable payload with one required sessionId string, which has no default, so decoding fails
 * without it.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageFeedbackListRequest(
    val sessionId: String,
)
