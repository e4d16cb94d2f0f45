/*
 * Lays out the chat screen as one column inside the safe-drawing insets: the top bar, a connection
 * banner, a history-gap notice, then a body that takes the remaining height. The toast host
 * follows the column. It is an invoke extension on ChatScreenContent, so it reads and writes that
 * holder's properties directly. The top-bar buttons set sheet, tab or panelKey, and the thread's
 * callbacks set rewindFrom or feedback. Actions that need a session are built as nullable values
 * from currentSessionId and gathered into a ChatNodeContext, which ChatBody passes down to the
 * transcript rows.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.ui.components.AnimatedPresence
import com.cynoren.dshmobile.ui.components.DsToastHost
import com.cynoren.dshmobile.ui.screens.main.commands.RewindDecoration
import com.cynoren.dshmobile.data.presetListOrNull
import kotlinx.coroutines.launch

/**
 * The chat screen's main column: top bar, connection and history-gap notices,
 * and the weighted body, with the toast host laid over it.
 */
@Composable
internal operator fun ChatScreenContent.invoke() {
    // Padding the whole column with safe-drawing insets keeps the top bar and composer clear of
    // the system bars, cutouts and keyboard.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A missing conversation counts as not running.
        val running = conversation?.running == true
        // The agent preset label shows only while the session is still blank,
        // unless the preset list says mode selection is disabled.
        val presetLabel = currentSession?.let { session ->
            session.agentPreset
                ?.takeUnless { (agentPresets?.modeSelectionEnabled == false) || !session.blank }
        }?.let { agentPresetLabel(it, agentPresets) }
        // Opening presets starts a preset-list refresh in the background and shows the sheet at
        // once, without waiting for the refresh. The workspace and history buttons need a
        // current session.
        ChatTopBar(
            title = title,
            running = running,
            value = models,
            presetName = presetLabel,
            subagentCount = subagents.size,
            hideDetails = detailsOpen,
            tab = tab,
            onOpenDrawer = onOpenDrawer,
            onOpenModels = { sheet = ChatSheet.Models },
            onOpenHistory = { sheet = ChatSheet.History },
            onOpenPresets = { scope.launch { store.presetListOrNull() }; sheet = ChatSheet.Presets },
            onOpenSubagents = { sheet = ChatSheet.Subagents },
            onOpenDetails = onOpenDetails,
            onTabChange = { tab = it },
            onOpenWorkspace = { panelKey = composerDraft.key },
            workspaceEnabled = currentSessionId != null,
            showHistory = currentSessionId != null,
        )

        // Stream-disconnect indicator. Independent of `conversation`, so it
        // shows on the empty/loading frame too.
        AnimatedPresence(connectionError) { error -> ConnectionBannerSlot(error, store) }

        // History-gap notice, shown only while no connection error is shown.
        AnimatedPresence(if (conversation?.hasGaps == true && connectionError == null) Unit else null) {
            // AnimatedPresence shows the notice for Unit and hides it for null. The notice goes
            // away both when the conversation no longer reports gaps and when a connection error
            // appears, in which case the connection banner above takes its place.
            HistoryGapBanner()
        }

        // With no conversation the thread gets an empty node list rather than null.
        val nodes = conversation?.nodes ?: emptyList()
        // Editing a prompt needs a current session.
        val onEditPrompt = currentSessionId?.let {
            { text: String -> editPrompt(text) }
        }

        // Rewind is offered only while idle, and only when the advertised
        // commands include it. `null` shuts the rewind affordance.
        val rewindOpener = currentSessionId
            ?.takeIf {
                // Read into a local so the null check and the `running` read use one value of
                // `conversation`.
                val c = conversation
                // A missing conversation counts as idle here, so rewind can still be offered if
                // the commands allow it.
                !(c != null && c.running) && commandsAvailable &&
                    RewindDecoration.recognizes(commands)
            }
            ?.let { { seq: Long, preview: String -> rewindFrom = seq to preview } }

        // Null when there is no current session, which hides mentions in the thread.
        val onMention = currentSessionId?.let {
            { path: String, folder: Boolean -> mention(path, folder) }
        }

        // Null callbacks in this context switch the matching thread affordances off. Opening a
        // trajectory starts following the child's transcript and shows the subagents sheet
        // straight away. Feedback does nothing when no assistant node has that sequence number or
        // its message id is null.
        val nodeContext = ChatNodeContext(
            nodes = nodes,
            running = running,
            cwd = workingDirectory,
            onOpenTrajectory = { childId ->
                store.openSubagentTranscript(childId)
                sheet = ChatSheet.Subagents
            },
            onSelectTrajectoryEvent = { seq -> scope.launch { jumpToSeq(currentSessionId, store, seq) } },
            // Feedback targets the assistant message with the given sequence number.
            onFeedback = { seq: Long, positive: Boolean ->
                conversation?.nodes
                    ?.filterIsInstance<AssistantMessageNode>()
                    ?.firstOrNull { it.seq == seq }
                    ?.messageId
                    ?.let { messageId -> feedback = Triple(composerDraft.key, messageId, positive) }
            },
            eventTimes = eventTimes,
            onEditPrompt = onEditPrompt,
            onRewind = rewindOpener,
            onMention = onMention,
        )

        // The body fills the height left under the top bar and notices.
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // ChatBody receives the thread's callbacks through threadContext, and it gets
            // tabState, sheetState, panelKeyState and popupState, where the top bar above used tab
            // and sheet directly. Because the column gives this box a weight of 1, ChatBody lays
            // out in whatever height the top bar and banners leave, and that height shrinks when
            // either banner appears.
            ChatBody(
                    store = store,
                    composer = composerDraft,
                    attachments = attachments,
                    context = context,
                    scope = scope,
                    toast = toast,
                    unknownCommand = unknownCommand,
                    commandFailed = commandFailed,
                    activeTab = tabState,
                    threadContext = nodeContext,
                    chatListState = chatListState,
                    workingDirectory = workingDirectory,
                    trajectoryListState = trajectoryListState,
                    conversation = conversation,
                    currentSessionId = currentSessionId,
                    draft = draft,
                    loadingOlder = loadingOlder,
                    loadOlderFailed = loadOlderFailed,
                    pendingJumpSeq = pendingJumpSeq,
                    sentTick = sentTick,
                    sessionStats = sessionStats,
                    tokenUsage = tokenUsage,
                    pendingApproval = pendingApproval,
                    answerRefused = answerRefused,
                    answerUnsent = answerUnsent,
                    pendingQuestions = pendingQuestions,
                    commandsAvailable = commandsAvailable,
                    commands = commands,
                    skills = skills,
                    commandPopup = popupState,
                    mode = mode,
                    imageLimits = imageLimits,
                    permissions = permissions,
                    pendingPermission = pendingPermission,
                    contextBreakdown = contextBreakdown,
                    contextPressure = contextPressure,
                    composerFocusRequest = composerFocusTick,
                    sheet = sheetState,
                    referencePicker = referencePicker,
                    panelKey = panelKeyState,
                )
        }
    }

    // Toasts overlay the column at full width.
    DsToastHost(toast, Modifier.fillMaxWidth())
}
