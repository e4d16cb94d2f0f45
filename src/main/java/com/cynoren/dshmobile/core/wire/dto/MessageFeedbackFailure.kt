package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Why a feedback call was refused. On a "version-conflict" [current] holds the item as stored now.
 */
@Serializable
data class MessageFeedbackFailure(
    val code: String,
    val current: MessageFeedbackItem? = null,
)
