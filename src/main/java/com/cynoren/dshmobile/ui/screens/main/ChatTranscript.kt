package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.StateDot
import com.cynoren.dshmobile.ui.components.StateDotState
import com.cynoren.dshmobile.ui.components.skeleton
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.launch

@Composable
fun ChatTranscript(
    snapshot: ConversationSnapshot?,
    loading: Boolean,
    loadingOlder: Boolean,
    loadOlderFailed: Boolean,
    context: ChatNodeContext,
    listState: LazyListState,
    onLoadOlder: () -> Unit,
    modifier: Modifier = Modifier,
    jumpToSeq: Long? = null,
    onJumpConsumed: () -> Unit = {},
    onAction: ((String) -> Unit)? = null,
    sentTick: Int = 0,
) {
    val rows = remember(snapshot?.nodes, context.running) {
        // The list is built oldest-first and then reversed, because the LazyColumn uses
        // reverseLayout; index 0 is the newest row at the bottom edge and the highest index is the
        // oldest.
        groupToolRows(renderableChatNodes(snapshot?.nodes.orEmpty(), context.running)).asReversed()
    }
    val hasMore = snapshot?.hasMore == true
    val sessionId = snapshot?.sessionId
    // Counts the "load-older" footer item too, so a session with only the footer still has one
    // item.
    val itemCount = rows.size + if (hasMore) 1 else 0

    // Reset scroll when switching chats so we don't open at the stale scroll position.
    val lastSession = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(snapshot?.sessionId) {
        if (snapshot?.sessionId != lastSession.value) {
            lastSession.value = snapshot?.sessionId
            // Runs only when the session id actually differs from the one last seen. lastSession
            // starts as null, so the first non-null session also resets to the tail.
            if (itemCount > 0) listState.scrollToItem(0)
        }
    }

    // Whether the user is parked at the live tail (bottom). Reset per session.
    val followTail = remember(snapshot?.sessionId) { mutableStateOf(true) }
    LaunchedEffect(listState, snapshot?.sessionId) {
        // Follow state is recomputed only when a scroll settles, so a fling that passes through
        // the tail does not re-engage it.
        followTail.value = isAtTail(listState)
        snapshotFlow { listState.isScrollInProgress }
            .collect { scrolling -> if (!scrolling) followTail.value = isAtTail(listState) }
    }

    // Keep the tail pinned while following.
    LaunchedEffect(itemCount, followTail.value) {
        // Skipped while the user is dragging, so the pin does not fight the gesture.
        if (followTail.value && itemCount > 0 && !listState.isScrollInProgress) {
            listState.requestScrollToItem(0)
        }
    }

    // While the oldest loaded row is a rewind marker and more history exists,
    // page older history automatically as long as each page grows the row
    // count, up to MAX_CUT_PAGES. `loadOlderFailed` pauses the loop so
    // errored fetches are not repeated.
    val lastPagedRowCount = remember(snapshot?.sessionId) { mutableIntStateOf(-1) }
    val cutPages = remember(snapshot?.sessionId) { mutableIntStateOf(0) }
    // Whether the top row is a rewind marker is part of the key, so the effect reruns when that
    // changes even if the row count stays the same.
    LaunchedEffect(rows.size, loadingOlder, hasMore, (rows.lastOrNull() as? TranscriptRow.Message)?.node?.let { it is UserMessageNode && isRewindMarker(it) } == true) {
        val rowCount = rows.size
        val topRow = rows.lastOrNull() as? TranscriptRow.Message
        val startsWithRewindDivider = (topRow?.node as? UserMessageNode)?.let(::isRewindMarker) == true
        if (!loadingOlder && hasMore && !loadOlderFailed && startsWithRewindDivider) {
            when {
                // The first pass records a baseline and fetches. A changed count sets a new
                // baseline, refills the budget and fetches. A rerun with an unchanged count spends
                // a page of the budget and fetches.
                lastPagedRowCount.intValue == -1 -> {
                    lastPagedRowCount.intValue = rowCount
                    onLoadOlder()
                }
                rowCount != lastPagedRowCount.intValue -> {
                    lastPagedRowCount.intValue = rowCount
                    cutPages.intValue = 0
                    onLoadOlder()
                }
                cutPages.intValue < MAX_CUT_PAGES -> {
                    cutPages.intValue++
                    onLoadOlder()
                }
                else -> {}
            }
        }
    }

    // Auto-page toward the start of the loaded history until the viewport
    // fills, then hand control to the user via the explicit Load older button.
    // State is keyed by sessionId so it resets on chat switch.
    val autoPages = rememberSaveable(snapshot?.sessionId) { mutableIntStateOf(0) }
    val canPage = hasMore && !loading && !loadingOlder && !loadOlderFailed
    // The button appears once the automatic budget is spent: after one automatic page (with
    // MAX_AUTO_PAGES at 1), or when the start is reached with the viewport already full.
    val showLoadOlderButton = hasMore && !loading && autoPages.intValue >= MAX_AUTO_PAGES
    // canPage is a key, so collection restarts whenever it flips. While it is false, nothing is
    // collected.
    LaunchedEffect(listState, snapshot?.sessionId, canPage) {
        if (!canPage) return@LaunchedEffect
        snapshotFlow {
            val layout = listState.layoutInfo
            val contentHeight = layout.visibleItemsInfo.sumOf { it.size }
            val viewport = layout.viewportEndOffset - layout.viewportStartOffset
            // Distance is measured in items from the last visible item to the oldest item. For
            // example, with 30 items and the last visible index at 28, the distance is 1, which is
            // below LOAD_OLDER_THRESHOLD. With no visible items, the distance is treated as
            // unbounded.
            val distance = layout.visibleItemsInfo.lastOrNull()?.index
                ?.let { layout.totalItemsCount - 1 - it }
                ?: Int.MAX_VALUE
            // The list counts as overflowing when the visible item heights add up to at least the
            // viewport height. Spacing between items is not included in this sum.
            distance to (viewport > 0 && contentHeight >= viewport)
        }.collect { (distance, overflowing) ->
            if (distance >= LOAD_OLDER_THRESHOLD) return@collect
            // Pages automatically only while the content is too short to scroll. A full viewport
            // leaves further paging to the button.
            if (!overflowing && autoPages.intValue < MAX_AUTO_PAGES) {
                autoPages.intValue += 1
                onLoadOlder()
            } else {
                // overflow reached OR cap spent → hands off to the button (manual).
                autoPages.intValue = MAX_AUTO_PAGES
            }
        }
    }

    // Jump target: scroll to the row holding [jumpToSeq], then report the
    // jump as consumed.
    LaunchedEffect(jumpToSeq) {
        if (jumpToSeq == null) return@LaunchedEffect
        try {
            val index = historyRowIndex(rows, jumpToSeq)
            if (index != null) {
                if (index == 0) {
                    followTail.value = true
                    listState.requestScrollToItem(0)
                } else {
                    followTail.value = false  // opened already reading history
                    listState.scrollToItem(index)
                    // Two-phase anchor: after scrollToItem, align the
                    // target's bottom edge with the end of the viewport
                    // (minus the content padding).
                    val layout = listState.layoutInfo
                    // Matches by key, so a target whose key is not its seq, such as the streaming
                    // row, is not found. The list then stays where scrollToItem left it.
                    val targetInfo = layout.visibleItemsInfo.firstOrNull { it.key == jumpToSeq }
                    if (targetInfo != null) {
                        val viewportEnd = layout.viewportEndOffset - layout.afterContentPadding
                        val targetBottom = targetInfo.offset + targetInfo.size
                        // The list is scrolled by the gap between the target's bottom edge and the
                        // padded viewport end. For example, with a viewport end of 992 and a
                        // target bottom of 1100, it scrolls by 108 px.
                        val delta = targetBottom - viewportEnd
                        listState.scrollBy(delta.toFloat())
                        followTail.value = isAtTail(listState)
                    }
                }
            }
        } finally {
            onJumpConsumed()
        }
    }

    // Loading skeleton, shown during the initial session load.
    if (loading) {
        TranscriptSkeleton(modifier = modifier)
        return
    }

    // Unseen count for the jump pill: rows newer than the newest row seen
    // while following the tail. The streaming tail is skipped so it is never
    // counted. Reset on session switch.
    val seenNewestKey = remember(snapshot?.sessionId) { mutableStateOf<Any?>(null) }
    // The streaming row is skipped, so an answer still in progress never counts toward the unseen
    // badge.
    val newestKey = rows.firstNotNullOfOrNull { row ->
        transcriptRowKey(row).takeIf { it != STREAMING_ROW_KEY }
    }
    LaunchedEffect(followTail.value, newestKey) {
        if (followTail.value) seenNewestKey.value = newestKey
    }
    // The index of the last-seen row in the newest-first list, the streaming row left out, equals
    // the number of newer rows. For example, seen at index 3 means 3 unseen rows. A row that is no
    // longer present gives -1, which becomes 0.
    val unseen = seenNewestKey.value
        ?.let { seen -> rows.filterNot { transcriptRowKey(it) == STREAMING_ROW_KEY }.indexOfFirst { transcriptRowKey(it) == seen } }
        ?.takeIf { it > 0 }
        ?: 0

    val showJumpButton by remember(listState) {
        derivedStateOf {
            // The offset is in pixels. A small drift within the first item does not show the pill.
            listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset > 240
        }
    }
    val coroutineScope = rememberCoroutineScope()
    // sentTick: sending a message re-engages follow and scrolls to the tail.
    LaunchedEffect(sentTick) {
        // 0 is the initial value, so nothing scrolls until a message has actually been sent.
        if (sentTick == 0) return@LaunchedEffect
        followTail.value = true
        // Scrolling from far up first snaps to JUMP_SNAP_ROWS and then animates the short
        // remainder. For example, from row 50 it jumps to row 6 and animates only rows 6 to 0.
        if (listState.firstVisibleItemIndex > JUMP_SNAP_ROWS) {
            listState.scrollToItem(JUMP_SNAP_ROWS)
        }
        listState.animateScrollToItem(0)
    }

    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Bottom),
        ) {
            if (rows.isEmpty()) {
                item(key = "empty") { ChatTranscriptEmptyItem(onAction)(this) }
            } else {
                val content = TranscriptItemContent(rows, context)
                items(rows.size, key = { index -> transcriptRowKey(rows[index]) }) { index -> content(this, index) }
            }
            if (hasMore) {
                item(key = "load-older") {
                    LoadOlderRow(
                        loadingOlder = loadingOlder,
                        loadOlderFailed = loadOlderFailed,
                        canLoadOlder = showLoadOlderButton,
                        onRetry = onLoadOlder,
                    )
                }
            }
        }
        // Jump-to-latest pill: shows whenever the list is scrolled up from
        // the tail. Tap engages follow and animates to item 0.
        AnimatedVisibility(
            visible = showJumpButton && rows.isNotEmpty(),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 12.dp),
            enter = DsAnimations.popEnter,
            exit = DsAnimations.popExit,
        ) {
            JumpToLatestButton(
                unseen = unseen,
                running = context.running,
                onClick = {
                    followTail.value = true
                    coroutineScope.launch {
                        if (listState.firstVisibleItemIndex > JUMP_SNAP_ROWS) {
                            listState.scrollToItem(JUMP_SNAP_ROWS)
                        }
                        listState.animateScrollToItem(0)
                    }
                },
            )
        }
    }
}

// Rows from the tail beyond which a scroll to the tail first snaps to this
// row, then animates the rest of the way.
internal const val JUMP_SNAP_ROWS = 6

internal fun isAtTail(state: LazyListState): Boolean =
    state.firstVisibleItemIndex == 0 && state.firstVisibleItemScrollOffset == 0

/**
 * Stable identity for a [row]: its seq, or [STREAMING_ROW_KEY] for an
 * assistant message that is still streaming.
 */
internal fun transcriptRowKey(row: TranscriptRow): Any {
    val msg = row as? TranscriptRow.Message
    // Keeping a constant key while streaming keeps the same item as the text grows. When streaming
    // ends, the key switches to the seq.
    if (msg?.node is AssistantMessageNode && msg.node.streaming) return STREAMING_ROW_KEY
    return row.seq
}

@Composable
private fun JumpToLatestButton(
    unseen: Int,
    running: Boolean,
    onClick: () -> Unit,
) {
    val c = DsTheme.colors
    // Computed separately from the visible text because the content description is set even when
    // no count is shown.
    val jumpLabel = if (unseen > 0) {
        pluralStringResource(R.plurals.chat_jump_latest_new, unseen, unseen)
    } else {
        stringResource(R.string.chat_jump_latest)
    }
    // Single pill: the content description matches the visible label, and
    // animateContentSize lets the width follow the label.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .semantics { contentDescription = jumpLabel },
        shape = DsShapes.pillFull,
        color = c.bgLayer2,
        border = BorderStroke(1.dp, c.borderL2),
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .padding(horizontal = if (unseen > 0) 14.dp else 10.dp)
                .animateContentSize(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (running) {
                StateDot(state = StateDotState.Running, size = 8.dp)
            }
            if (unseen > 0) {
                val label = pluralStringResource(R.plurals.chat_jump_latest_new, unseen, unseen)
                Text(
                    label,
                    style = DsType.small13Strong,
                    color = c.accent,
                    maxLines = 1,
                )
            }
            Icon(
                imageVector = Icons.Filled.ArrowDownward,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = c.labelSecondary,
            )
        }
    }
}

/**
 * Shown while the initial session snapshot is loading: a few [skeleton]
 * bars of varying width.
 */
@Composable
private fun TranscriptSkeleton(modifier: Modifier = Modifier) {
    val c = DsTheme.colors
    Column(
        modifier = modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val lines = listOf(0.55f, 0.90f, 0.75f, 0.40f)
        lines.forEach { width ->
            Box(
                modifier = Modifier
                    .fillMaxWidth(width)
                    .height(14.dp)
                    .skeleton(c.bgLayer2, c.hover),
            )
        }
    }
}

/**
 * Footer row above the oldest loaded message: a Retry button after a failed
 * fetch, a "Load older" button once paging is handed to the user, a spinner
 * while fetching, or a 1dp spacer otherwise.
 *
 * [onRetry] backs both buttons.
 */
@Composable
fun LoadOlderRow(
    loadingOlder: Boolean,
    loadOlderFailed: Boolean,
    canLoadOlder: Boolean,
    onRetry: () -> Unit,
) {
    val c = DsTheme.colors
    when {
        // Retry takes priority over the other states, so a failed fetch is never hidden behind a
        // spinner or the Load older button.
        loadOlderFailed -> DsButton(
            text = stringResource(R.string.chat_load_older_retry),
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth(),
            variant = DsButtonVariant.Ghost,
            size = DsButtonSize.Small,
        )
        // Hidden while a fetch is running, so the button cannot start a second request.
        canLoadOlder && !loadingOlder -> DsButton(
            text = stringResource(R.string.chat_load_older),
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth(),
            variant = DsButtonVariant.Ghost,
            size = DsButtonSize.Small,
        )
        loadingOlder -> Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = c.labelTertiary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.chat_loading_older), style = DsType.caption11, color = c.labelTertiary)
        }
        else -> Spacer(Modifier.height(1.dp))
    }
}

private const val STREAMING_ROW_KEY = "streaming-tail"
/**
 * Measured in items from the oldest item, not in pixels.
 */
private const val LOAD_OLDER_THRESHOLD = 2

// `autoPages` counts autonomous pages; after it hits MAX_AUTO_PAGES the loop
// hands off to the user via the manual Load older button. `cutPages` bounds
// the paging done while the oldest loaded row is a rewind marker.
internal const val MAX_AUTO_PAGES = 1
/**
 * Bounds consecutive pages fetched while the rewind marker stays on top and the row count does not
 * grow.
 */
private const val MAX_CUT_PAGES = 12
