package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * A message waiting in a session's inbox: [placement] is "queued", "steering" or "context",
 * [content] the message's content parts as sent and [previewText] a short text of it.
 */
@Serializable
data class QueuedInboxItem(
    val id: String,
    val placement: String,
    val previewText: String = "",
    val content: JsonElement = JsonArray(emptyList()),
)
