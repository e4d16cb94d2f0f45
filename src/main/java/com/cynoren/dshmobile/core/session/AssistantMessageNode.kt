package com.cynoren.dshmobile.core.session

import com.cynoren.dshmobile.core.wire.dto.ContentBlock

/**
 * An assistant message of one turn step. [streaming] is true while it comes from the live stream and
 * has not been committed; [messageId] is null until then.
 */
data class AssistantMessageNode(
    override val seq: Long,
    val turn: Int,
    val step: Int,
    val messageId: String?,
    val blocks: List<ContentBlock>,
    val streaming: Boolean,
) : ChatNode {
    /** The text blocks, reasoning left out, separated by a blank line. */
    val plainText: String
        get() = blocks.filterIsInstance<ContentBlock.Text>().joinToString("\n\n") { it.text }
}
