package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Deletion value for message feedback, carrying the `absent` flag.
 */
@Serializable
data class MessageFeedbackDeleteValue(
    val absent: Boolean,
)
