package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Stores feedback on a message. [expectedVersion] is the version the user edited, null for new
 * feedback, so a change made elsewhere meanwhile is refused rather than overwritten.
 */
@Serializable
data class MessageFeedbackPutRequest(
    val sessionId: String,
    val messageId: String,
    val kind: String,
    val expectedVersion: String? = null,
    val note: String? = null,
)
