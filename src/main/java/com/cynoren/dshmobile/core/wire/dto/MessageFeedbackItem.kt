package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** The feedback stored for one message: its [kind] ("positive" or "negative"), note and version. */
@Serializable
data class MessageFeedbackItem(
    val messageId: String,
    val kind: String,
    val version: String,
    val note: String? = null,
)
