package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * A message as the session log holds it: its [content] blocks, its id once committed, and for a
 * tool result the id of the call it answers.
 */
@Serializable
data class MessageData(
    val id: String? = null,
    val content: List<ContentBlock> = emptyList(),
    val toolCallId: String? = null,
)
