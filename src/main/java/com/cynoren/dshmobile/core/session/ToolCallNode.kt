package com.cynoren.dshmobile.core.session

/** A tool call; [arguments] is the call's raw JSON argument text. */
data class ToolCallNode(
    override val seq: Long,
    val turn: Int,
    val step: Int,
    val callId: String,
    val name: String,
    val arguments: String,
) : ChatNode
