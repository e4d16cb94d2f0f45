package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.ChatNode
import com.cynoren.dshmobile.core.session.DeveloperMessageNode
import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.core.session.UserMessageNode

/**
 * The transcript rows of [nodes], in order: consecutive tool calls make one [TranscriptRow.Tools],
 * consecutive context nodes (messages injected as context, developer messages) one
 * [TranscriptRow.Context], and every other node its own [TranscriptRow.Message].
 */
fun groupToolRows(nodes: List<ChatNode>): List<TranscriptRow> {
    val rows = ArrayList<TranscriptRow>()
    for (node in nodes) {
        val last = rows.lastOrNull()
        when {
            node is ToolCallNode ->
                if (last is TranscriptRow.Tools) rows[rows.lastIndex] = TranscriptRow.Tools(last.calls + node)
                else rows += TranscriptRow.Tools(listOf(node))
            isContextNode(node) ->
                if (last is TranscriptRow.Context) rows[rows.lastIndex] = TranscriptRow.Context(last.nodes + node)
                else rows += TranscriptRow.Context(listOf(node))
            else -> rows += TranscriptRow.Message(node)
        }
    }
    return rows
}

private fun isContextNode(node: ChatNode): Boolean =
    node is DeveloperMessageNode || (node is UserMessageNode && node.isInjectedContext && !isRewindMarker(node))
