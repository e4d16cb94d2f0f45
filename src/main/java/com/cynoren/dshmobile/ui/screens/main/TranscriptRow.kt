/*
 * Models one transcript row as a sealed variant that exposes the seq of its first node; Tools and
 * Context read it with first(), so they must be built from non-empty lists.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.ChatNode
import com.cynoren.dshmobile.core.session.ToolCallNode

/** One row of the transcript: a single node, a run of tool calls, or a run of context nodes. */
sealed class TranscriptRow {
    /** The seq of the row's first node: the row's identity and jump target. */
    abstract val seq: Long

    data class Message(val node: ChatNode) : TranscriptRow() {
        override val seq: Long get() = node.seq
    }

    data class Tools(val calls: List<ToolCallNode>) : TranscriptRow() {
        override val seq: Long get() = calls.first().seq
    }

    data class Context(val nodes: List<ChatNode>) : TranscriptRow() {
        override val seq: Long get() = nodes.first().seq
    }
}
