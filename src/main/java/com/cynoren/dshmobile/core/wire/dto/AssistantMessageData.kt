/*
 * Serializable record of an assistant message tagged with its turn and step numbers.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Missing stream, usage or interrupted fields decode as null; the other three fields are required.
 */
@Serializable
data class AssistantMessageData(
    val turn: Int,
    val step: Int,
    val message: MessageData,
    val stream: JsonElement? = null,
    val usage: TokenUsage? = null,
    val interrupted: Boolean? = null,
)
