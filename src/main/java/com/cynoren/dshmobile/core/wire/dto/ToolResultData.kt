package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Outcome of a single tool call. */
@Serializable
public data class ToolResultData(
    val turn: Int,
    val step: Int,
    val message: MessageData,
    val error: ToolErrorRef? = null,
    @SerialName("meta") val meta: JsonElement? = null,
)
