/*
 * Builds and draws the trajectory tab. ledgerTurns walks the chat nodes once, in order, and tracks
 * the turn named by the latest turn-start event. It turns prompts, tool calls and finished replies
 * into LedgerRow entries and groups them by turn. TrajectoryLedger remembers that result per node
 * list and working directory, and lays it out as a lazy list of totals, turn headers and rows.
 * LedgerRowItem draws one row and reports its seq through onSelect.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.core.session.ChatNode
import com.cynoren.dshmobile.core.session.OtherNode
import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.core.session.ToolResultNode
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.core.wire.dto.SessionStatsView
import com.cynoren.dshmobile.core.wire.dto.TokenUsageView
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.formatTokens
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** The event that starts a turn; its `turn` numbers the turn. */
private const val TURN_START_TYPE = "turn/start"

/**
 * The turns of [nodes] with their steps, oldest first: the prompt that opened a turn, each tool
 * call (failed when its result is an error) and each committed reply. A prompt belongs to the turn
 * started last before it.
 */
internal fun ledgerTurns(nodes: List<ChatNode>, cwd: String?): List<LedgerTurn> {
    // Failed call ids are collected up front, so a call is marked failed even when its result
    // comes later in the list.
    val failedCalls = nodes.filterIsInstance<ToolResultNode>().filter { it.isError }.mapTo(HashSet()) { it.callId }
    // LinkedHashMap keeps turns in the order their first row appears, which is the order they are
    // drawn.
    val byTurn = LinkedHashMap<Int, MutableList<Pair<ChatNode, LedgerRow>>>()
    // Stays null until the first turn-start event, so prompts before it are left out of the
    // ledger.
    var currentTurn: Int? = null
    for (node in nodes) {
        // Prompts take the turn from the latest turn-start event and are skipped when injected as
        // context; tool calls and replies carry their own turn and step; streaming or blank
        // replies and all other nodes add nothing.
        val entry: Pair<Int, LedgerRow>? = when (node) {
            is OtherNode -> {
                // A turn-start event replaces the current turn with whatever changesTurn reads
                // from its data.
                if (node.type == TURN_START_TYPE) currentTurn = changesTurn(node.data)
                null
            }
            is UserMessageNode -> currentTurn?.takeUnless { node.isInjectedContext }?.let { turn ->
                turn to LedgerRow(node.seq, 0, null, displayText(node).lineSequence().firstOrNull().orEmpty(), null, false)
            }
            is ToolCallNode -> {
                val model = toolRowModel(node, cwd)
                // Only tool calls carry a variant and a summary; the title is the tool name, and
                // failed comes from the set built above.
                node.turn to LedgerRow(node.seq, node.step, model.variant, model.title, model.summary, node.callId in failedCalls)
            }
            is AssistantMessageNode -> if (node.streaming || node.plainText.isBlank()) null
            else node.turn to LedgerRow(node.seq, node.step, null, node.plainText.lineSequence().first(), null, false)
            else -> null
        }
        // Each node is kept next to its row, so a turn's node list and row list match index for
        // index.
        entry?.let { (turn, row) -> byTurn.getOrPut(turn) { mutableListOf() } += node to row }
    }
    return byTurn.map { (turn, entries) -> LedgerTurn(turn, entries.map { it.first }, entries.map { it.second }) }
}

/**
 * The trajectory tab: the session's totals, then each turn with its steps. Tapping a step shows
 * its event in the chat ([onSelect] with its seq).
 */
@Composable
internal fun TrajectoryLedger(
    nodes: List<ChatNode>,
    cwd: String?,
    listState: LazyListState,
    stats: SessionStatsView?,
    usage: TokenUsageView?,
    onSelect: (Long) -> Unit,
) {
    val c = DsTheme.colors
    // Recomputed only when the node list or the working directory changes.
    val turns = remember(nodes, cwd) { ledgerTurns(nodes, cwd) }
    if (turns.isEmpty()) {
        Text(
            stringResource(R.string.trajectory_empty),
            Modifier.fillMaxWidth().padding(DsSpacing.comfortable),
            color = c.labelTertiary,
            style = DsType.small13,
        )
        // With no turns, only the empty note is drawn and the list is skipped.
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The fixed keys, "totals" and "turn-N", are strings while rows are keyed by their Long
        // seq, so the two kinds cannot collide.
        item(key = "totals") {
            Column(Modifier.padding(bottom = DsSpacing.small)) {
                // stats.steps wins when stats are present; otherwise rows are counted, so turns of
                // 3 and 4 rows give 7.
                val steps = stats?.steps ?: turns.sumOf { it.rows.size }
                Text(
                    stringResource(R.string.trajectory_steps) + ": " + pluralStringResource(R.plurals.trajectory_step_count, steps, steps),
                    color = c.labelSecondary,
                    style = DsType.small13,
                )
                // The token line appears only when usage is known.
                usage?.let {
                    Text(
                        stringResource(R.string.trajectory_usage) + ": " +
                            stringResource(R.string.chat_stats_tokens, formatTokens(it.inputTokens), formatTokens(it.outputTokens)),
                        color = c.labelTertiary,
                        style = DsType.caption11,
                    )
                }
            }
        }
        turns.forEach { turn ->
            item(key = "turn-${turn.turn}") {
                // The turn header reads the turn label, the turn number, then that turn's row
                // count in plural form.
                Text(
                    stringResource(R.string.trajectory_turn) + " " + turn.turn + " · " +
                        pluralStringResource(R.plurals.trajectory_step_count, turn.rows.size, turn.rows.size),
                    Modifier.padding(top = DsSpacing.small),
                    color = c.labelTertiary,
                    style = DsType.xsmall12,
                )
            }
            items(turn.rows, key = { it.seq }) { row -> LedgerRowItem(row, onSelect) }
        }
    }
}

/**
 * One clickable step row at least 32dp tall; a tap reports the row's seq.
 */
@Composable
private fun LedgerRowItem(row: LedgerRow, onSelect: (Long) -> Unit) {
    val c = DsTheme.colors
    Row(
        Modifier.fillMaxWidth().heightIn(min = 32.dp).clickable { onSelect(row.seq) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Prompts and replies have no variant and get the list icon; failed calls are tinted with
        // the error color.
        Icon(row.variant?.featherIcon() ?: FeatherIcons.list, null, Modifier.size(14.dp), tint = if (row.failed) c.error else c.labelTertiary)
        Text(row.title, color = c.labelSecondary, style = DsType.small13, maxLines = 1, overflow = TextOverflow.Ellipsis)
        row.detail?.let {
            // The detail takes the remaining width and is ellipsized, while the title keeps its
            // own width.
            Text(it, Modifier.weight(1f), color = c.labelCaption, style = DsType.caption11, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
