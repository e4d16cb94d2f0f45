package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Request body for deleting the feedback of a message.
 */
@Serializable
data class MessageFeedbackDeleteRequest(
    val sessionId: String,
    val messageId: String,
    val ifVersion: String,
)
