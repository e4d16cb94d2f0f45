/*
 * Chooses between the transcript and the trajectory ledger for the selected tab. It reads the
 * conversation and the open session id once, then passes the shared list states, paging flags and
 * jump request down.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.wire.dto.SessionStatsView
import com.cynoren.dshmobile.core.wire.dto.TokenUsageView
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The content of the chat screen's [selected] tab: the transcript of the open session, or its
 * trajectory. The transcript loads older pages through [loadOlderPage]; a suggestion picked on an
 * empty session becomes the draft.
 */
@Composable
internal fun ChatTabContent(
    selected: ChatTab,
    nodeContext: ChatNodeContext,
    chatListState: LazyListState,
    scope: CoroutineScope,
    store: SessionStore,
    workingDirectory: String?,
    trajectoryListState: LazyListState,
    conversation: State<ConversationSnapshot?>,
    currentSessionId: State<String?>,
    loadingOlder: MutableState<Boolean>,
    loadOlderFailed: MutableState<Boolean>,
    pendingJumpSeq: MutableState<Long?>,
    sentTick: MutableIntState,
    composer: ComposerDraft,
    draft: ComposerDraft,
    sessionStats: State<SessionStatsView?>,
    tokenUsage: State<TokenUsageView?>,
) {
    val snapshot = conversation.value
    val sessionId = currentSessionId.value
    when (selected) {
        // The transcript consumes pendingJumpSeq and reports back through onJumpConsumed, which
        // clears it so the same jump is not replayed; sentTick is passed as a plain number, so
        // each change recomposes the transcript.
        ChatTab.Chat -> ChatTranscript(
            snapshot = snapshot,
            // Until the open session's own conversation arrives, the one shown belongs to another.
            loading = sessionId != null && snapshot?.sessionId != sessionId,
            loadingOlder = loadingOlder.value,
            loadOlderFailed = loadOlderFailed.value,
            context = nodeContext,
            listState = chatListState,
            onLoadOlder = { scope.launch { loadOlderPage(store, loadingOlder, loadOlderFailed) } },
            jumpToSeq = pendingJumpSeq.value,
            onJumpConsumed = { pendingJumpSeq.value = null },
            onAction = sessionId?.let {
                { text: String ->
                    draft.setText(text)
                    composer.setSelection(text.length)
                }
            },
            sentTick = sentTick.intValue,
        )
        // The ledger gets the nodes of whatever snapshot is current, or an empty list, without the
        // loading check the transcript makes, and its selections go through the node context's
        // onSelectTrajectoryEvent.
        ChatTab.Trajectory -> TrajectoryLedger(
            nodes = snapshot?.nodes.orEmpty(),
            cwd = workingDirectory,
            listState = trajectoryListState,
            stats = sessionStats.value,
            usage = tokenUsage.value,
            onSelect = nodeContext.onSelectTrajectoryEvent,
        )
    }
}
