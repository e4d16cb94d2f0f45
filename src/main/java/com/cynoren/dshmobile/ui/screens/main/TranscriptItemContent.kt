package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.cynoren.dshmobile.core.session.AssistantMessageNode

/**
 * Item content for one transcript row in the LazyColumn: a message, a group of
 * tool calls or a group of context nodes, wrapped in a Column.
 */
class TranscriptItemContent(
    private val items: List<TranscriptRow>,
    private val context: ChatNodeContext,
) {
    /**
     * As an operator, this lets callers write content(scope, index).
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from the same list the LazyColumn was given; an index outside it
        // throws IndexOutOfBoundsException.
        val row = items[index]
        // Assistant message rows are not animated; every other row animates its appearance and removal.
        val isAssistantMessage = (row as? TranscriptRow.Message)?.node is AssistantMessageNode
        // A null placementSpec turns off position animation, so rows snap to new places on reorder
        // and only fade in and out.
        val modifier = if (isAssistantMessage) Modifier else with(scope) { Modifier.animateItem(placementSpec = null) }
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            when (row) {
                is TranscriptRow.Message -> ChatNodeItem(row.node, context)
                is TranscriptRow.Tools -> ToolGroupRow(row.calls, context)
                is TranscriptRow.Context -> ContextGroupRow(row.nodes, context)
            }
        }
    }
}
