package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsBottomSheet
import com.cynoren.dshmobile.ui.components.DsPill
import com.cynoren.dshmobile.ui.components.clickableWithHold
import com.cynoren.dshmobile.ui.components.relativeTime
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** History shows a search field only once it holds more than this many entries. */
private const val SEARCH_FROM = 8

/**
 * The history manager: the text prompts in the loaded conversation.
 *
 * Picking a row calls [onPick] with that entry's seq. A long-press on an
 * entry with text opens its [PromptHoldMenu]; when [onUseText] is wired,
 * its use-text action closes this sheet before handing the text on.
 *
 * Searching filters the list. While [hasMore] is set, a "Load older" row
 * calls [onLoadOlder], even when the loaded slice filters to nothing.
 */
@Composable
fun HistorySheet(
    entries: List<HistoryEntry>,
    hasMore: Boolean,
    loadingOlder: Boolean,
    loadOlderFailed: Boolean,
    onLoadOlder: () -> Unit,
    onPick: (seq: Long) -> Unit,
    onDismiss: () -> Unit,
    onUseText: ((String) -> Unit)? = null,
) {
    val colors = DsTheme.colors
    var query by remember { mutableStateOf("") }
    // The entry whose hold menu is open; null keeps the menu closed.
    var held by remember { mutableStateOf<HistoryEntry?>(null) }

    // Recomputed only when the entries or the query change; a blank or all-space query shows every
    // entry unfiltered.
    val shown = remember(entries, query) {
        if (query.isBlank()) entries else entries.filter { historyMatches(query, it.text) }
    }

    DsBottomSheet(
        title = stringResource(R.string.chat_history_title),
        onDismiss = onDismiss,
        // Count of what's loaded, not of all history — unknown while more
        // exists to fetch.
        badge = if (entries.isEmpty()) null else entries.size.toString(),
    ) {
        // With eight or fewer entries the field is not shown, e.g. nine entries show it and eight
        // do not.
        if (entries.size > SEARCH_FROM) {
            ChatSearchField(query = query, onQueryChange = { query = it })
        }

        when {
            entries.isEmpty() && !hasMore -> Text(
                stringResource(R.string.chat_history_empty),
                color = colors.labelTertiary,
                style = DsType.caption11,
            )
            // Nothing is drawn in the list slot; the Load older row below is the only content.
            entries.isEmpty() -> Unit // hasMore: Load older below fills this in
            // Entries are non-empty here, so an empty result can only come from a non-blank query.
            shown.isEmpty() -> Text(
                stringResource(R.string.chat_history_no_match),
                color = colors.labelSecondary,
                style = DsType.small13,
            )
            else -> LazyColumn(
                verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny),
                // Bounded so history never eats the whole screen.
                modifier = Modifier.heightIn(max = 440.dp),
            ) {
                // Keys must be unique, so no two entries may share a seq; the key also keeps each
                // row's state tied to its entry when older pages are added.
                items(shown, key = { it.seq }) { entry ->
                    HistoryRow(
                        entry = entry,
                        onClick = { onPick(entry.seq) },
                        // An entry without text has nothing to act on.
                        onHold = if (entry.text.isNotEmpty()) ({ held = entry }) else null,
                    )
                }
            }
        }

        // Once even one page loads, the list is a partial history: "no match"
        // over it must never read as "that never existed", and older prompts
        // must stay reachable mid-search.
        if (hasMore) {
            LoadOlderRow(
                loadingOlder = loadingOlder,
                loadOlderFailed = loadOlderFailed,
                canLoadOlder = true,
                onRetry = onLoadOlder,
            )
        }
    }

    // Drawn outside the sheet, so the menu can outlive a sheet closed by Use text; dismissing it
    // clears the held entry.
    held?.let { message ->
        PromptHoldMenu(
            text = message.text,
            // "Use text" closes this sheet first, then hands the text on.
            onEditAsNew = onUseText?.let { how ->
                { text ->
                    onDismiss()
                    // Runs after onDismiss, so the text is handed on only once the sheet has been
                    // asked to close.
                    how(text)
                }
            },
            onDismiss = { held = null },
        )
    }
}

@Composable
internal fun HistoryRow(entry: HistoryEntry, onClick: () -> Unit, onHold: (() -> Unit)?) {
    val colors = DsTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                if (onHold != null) {
                    // Rows without a hold action fall back to a plain click, so every row stays
                    // pickable.
                    Modifier.clickableWithHold(
                        holdLabel = stringResource(R.string.hold_message_actions),
                        onHold = onHold,
                        onClick = onClick,
                    )
                } else {
                    Modifier.clickable(onClick = onClick)
                }
            )
            .padding(vertical = DsSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        // Takes the full row width so long prompts wrap instead of pushing past the edge.
        Column(Modifier.weight(1f)) {
            // The time sits above the text rather than beside it.
            entry.timeMs?.let { time ->
                Text(
                    relativeTime(time),
                    color = colors.labelTertiary,
                    style = DsType.caption11,
                )
                Spacer(Modifier.height(DsSpacing.tiny))
            }
            // Capped at three lines with an ellipsis, keeping long prompts from dominating the
            // list.
            Text(
                // An image-only prompt has no text to show.
                entry.text.ifEmpty { stringResource(R.string.chat_history_image) },
                color = colors.labelPrimary,
                style = DsType.small13,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // The text here is the prompt only — the image rides with it but
            // is not rendered — so flag it rather than drop it silently.
            if (entry.hasImage && entry.text.isNotEmpty()) {
                Spacer(Modifier.height(DsSpacing.tiny))
                DsPill(stringResource(R.string.chat_history_image))
            }
        }
    }
}
