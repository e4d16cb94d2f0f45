/*
 * Serializable wrapper holding a list of MessageFeedbackItem entries; missing items decode as an
 * empty list.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageFeedbackListValue(
    val items: List<MessageFeedbackItem> = emptyList(),
)
