package com.cynoren.dshmobile.core.session

import kotlinx.serialization.json.JsonElement

/**
 * The result of the call [callId]: [content] is the result message's content as sent, [meta] the
 * tool's own metadata. [isError] is true when the tool reported an error.
 */
data class ToolResultNode(
    override val seq: Long,
    val turn: Int,
    val callId: String,
    val content: JsonElement,
    val meta: JsonElement?,
    val isError: Boolean,
) : ChatNode
