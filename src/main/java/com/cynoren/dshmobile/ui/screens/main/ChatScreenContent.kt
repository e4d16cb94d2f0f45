/*
 * Renders the chat destination and holds the state its main column reads. The composable
 * ChatScreenContent paints a full-size surface in the theme's base colour and hands every other
 * argument on to ChatScreenLayout. The class of the same name takes nearly the same values and
 * turns thirteen of its state arguments into plain delegated properties. It also adds three
 * actions: editPrompt and mention write into the composer draft and bump composerFocusTick, while
 * jumpToSeq switches to the chat tab, pages older events in through loadOlderPage and then leaves
 * the target in pendingJumpSeq.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.wire.dto.AgentPresetListValue
import com.cynoren.dshmobile.core.wire.dto.CommandDescriptor
import com.cynoren.dshmobile.core.wire.dto.ContextBreakdownView
import com.cynoren.dshmobile.core.wire.dto.ContextPressureView
import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.core.wire.dto.PermissionSelect
import com.cynoren.dshmobile.core.wire.dto.SessionModelsValue
import com.cynoren.dshmobile.core.wire.dto.SessionStatsView
import com.cynoren.dshmobile.core.wire.dto.SkillEntry
import com.cynoren.dshmobile.core.wire.dto.SubagentListEntry
import com.cynoren.dshmobile.core.wire.dto.TokenUsageView
import com.cynoren.dshmobile.data.PendingApproval
import com.cynoren.dshmobile.data.PendingQuestions
import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.screens.main.commands.CommandUiSpec
import com.cynoren.dshmobile.ui.theme.DsColors

import kotlinx.coroutines.CoroutineScope

/** Chat destination body: a full-size surface on the base background. */
@Composable
internal fun ChatScreenContent(
    colors: DsColors,
    toast: Pair<State<String?>, (String?) -> Unit>,
    title: String,
    currentSession: SessionRow?,
    detailsOpen: Boolean,
    onOpenDrawer: () -> Unit,
    scope: CoroutineScope,
    store: SessionStore,
    onOpenDetails: () -> Unit,
    tab: MutableState<ChatTab>,
    composer: ComposerDraft,
    rewindFrom: MutableState<Pair<Long, String>?>,
    workingDirectory: String?,
    currentSessionId: State<String?>,
    conversation: State<ConversationSnapshot?>,
    eventTimes: Map<Long, Long?>,
    models: State<SessionModelsValue?>,
    agentPresets: State<AgentPresetListValue?>,
    subagents: State<List<SubagentListEntry>>,
    sheet: MutableState<ChatSheet?>,
    panelKey: MutableState<ComposerKey?>,
    connectionError: State<String?>,
    draft: ComposerDraft,
    composerFocusTick: MutableIntState,
    replaceDraftWith: MutableState<String?>,
    commandsAvailable: State<Boolean>,
    commands: State<List<CommandDescriptor>>,
    feedback: MutableState<Triple<ComposerKey, String, Boolean>?>,
    attachments: SnapshotStateList<PendingAttachment>,
    context: Context,
    unknownCommand: String,
    commandFailed: String,
    chatListState: LazyListState,
    trajectoryListState: LazyListState,
    loadingOlder: MutableState<Boolean>,
    loadOlderFailed: MutableState<Boolean>,
    pendingJumpSeq: MutableState<Long?>,
    sentTick: MutableIntState,
    sessionStats: State<SessionStatsView?>,
    tokenUsage: State<TokenUsageView?>,
    pendingApproval: State<PendingApproval?>,
    answerRefused: String,
    answerUnsent: String,
    pendingQuestions: State<PendingQuestions?>,
    skills: State<List<SkillEntry>>,
    popup: MutableState<Pair<String, CommandUiSpec.PopupSelect>?>,
    mode: ComposerDraft,
    imageLimits: State<ImageLimitsView?>,
    permissions: State<PermissionSelect?>,
    pendingPermission: State<String?>,
    contextBreakdown: State<ContextBreakdownView?>,
    contextPressure: State<ContextPressureView?>,
    referencePicker: MutableState<AtQuery?>,
) {
    // colors is read only here, for the surface fill; ChatScreenLayout does not receive it.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colors.bgBase,
    ) {
        // The arguments go by position, so their order has to follow ChatScreenLayout's parameter
        // list. Arguments of one type, such as composer, draft and mode (all ComposerDraft) or the
        // message strings, would be swapped without any compile error if reordered.
        ChatScreenLayout(
            toast, title, currentSession, detailsOpen, onOpenDrawer,
            scope, store, onOpenDetails, tab, composer, rewindFrom,
            workingDirectory, currentSessionId, conversation, eventTimes,
            models, agentPresets, subagents, sheet, panelKey,
            connectionError, draft, composerFocusTick, replaceDraftWith,
            commandsAvailable, commands, feedback, attachments, context,
            unknownCommand, commandFailed, chatListState, trajectoryListState,
            loadingOlder, loadOlderFailed, pendingJumpSeq, sentTick, sessionStats,
            tokenUsage, pendingApproval, answerRefused, answerUnsent,
            pendingQuestions, skills, popup, mode,
            imageLimits, permissions, pendingPermission,
            contextBreakdown, contextPressure, referencePicker,
        )
    }
}

/**
 * The chat screen's state for one composition of its main column (ChatScreenColumn.kt): the
 * screen's values, read through their states so that reading one subscribes the column to it, the
 * states its body writes, and the actions the column's callbacks share.
 */
internal class ChatScreenContent(
    val title: String,
    val currentSession: SessionRow?,
    val detailsOpen: Boolean,
    val onOpenDrawer: () -> Unit,
    val scope: CoroutineScope,
    val store: SessionStore,
    val onOpenDetails: () -> Unit,
    val tabState: MutableState<ChatTab>,
    val composerDraft: ComposerDraft,
    rewindFromState: MutableState<Pair<Long, String>?>,
    val workingDirectory: String?,
    currentSessionIdState: State<String?>,
    conversationState: State<ConversationSnapshot?>,
    val eventTimes: Map<Long, Long?>,
    modelsState: State<SessionModelsValue?>,
    agentPresetsState: State<AgentPresetListValue?>,
    subagentsState: State<List<SubagentListEntry>>,
    val sheetState: MutableState<ChatSheet?>,
    val panelKeyState: MutableState<ComposerKey?>,
    connectionErrorState: State<String?>,
    val draft: ComposerDraft,
    val composerFocusTick: MutableIntState,
    private val replaceDraftWith: MutableState<String?>,
    commandsAvailableState: State<Boolean>,
    commandsState: State<List<CommandDescriptor>>,
    feedbackState: MutableState<Triple<ComposerKey, String, Boolean>?>,
    val attachments: SnapshotStateList<PendingAttachment>,
    val context: Context,
    val toast: Pair<State<String?>, (String?) -> Unit>,
    val unknownCommand: String,
    val commandFailed: String,
    val chatListState: LazyListState,
    val trajectoryListState: LazyListState,
    val loadingOlder: MutableState<Boolean>,
    val loadOlderFailed: MutableState<Boolean>,
    val pendingJumpSeq: MutableState<Long?>,
    val sentTick: MutableIntState,
    val sessionStats: State<SessionStatsView?>,
    val tokenUsage: State<TokenUsageView?>,
    val pendingApproval: State<PendingApproval?>,
    val answerRefused: String,
    val answerUnsent: String,
    val pendingQuestions: State<PendingQuestions?>,
    val skills: State<List<SkillEntry>>,
    val popupState: MutableState<Pair<String, CommandUiSpec.PopupSelect>?>,
    val mode: ComposerDraft,
    val imageLimits: State<ImageLimitsView?>,
    val permissions: State<PermissionSelect?>,
    val pendingPermission: State<String?>,
    val contextBreakdown: State<ContextBreakdownView?>,
    val contextPressure: State<ContextPressureView?>,
    val referencePicker: MutableState<AtQuery?>,
) {
    // Each delegate goes through its backing state on every access. A read during composition
    // subscribes the reader, and an assignment to a var, such as tab in jumpToSeq, writes the
    // shared MutableState that the caller also holds.
    var tab: ChatTab by tabState
    var rewindFrom: Pair<Long, String>? by rewindFromState
    // Read-only: these come from State arguments, so this class can read them but not change them.
    val currentSessionId: String? by currentSessionIdState
    val conversation: ConversationSnapshot? by conversationState
    val models: SessionModelsValue? by modelsState
    val agentPresets: AgentPresetListValue? by agentPresetsState
    val subagents: List<SubagentListEntry> by subagentsState
    var sheet: ChatSheet? by sheetState
    var panelKey: ComposerKey? by panelKeyState
    val connectionError: String? by connectionErrorState
    val commandsAvailable: Boolean by commandsAvailableState
    val commands: List<CommandDescriptor> by commandsState
    var feedback: Triple<ComposerKey, String, Boolean>? by feedbackState

    /**
     * Starts a new prompt from [text]: into an empty composer at once, else after the user agreed to
     * replace the draft ([replaceDraftWith] holds it until then).
     */
    fun editPrompt(text: String) {
        // isBlank treats a whitespace-only draft as empty, so a draft of "  " is replaced without
        // asking.
        if (composerDraft.text.isBlank()) {
            composerDraft.setText(text)
            // The caret goes to the end of the new text, e.g. offset 5 for "hello".
            composerDraft.setSelection(text.length)
            // Incrementing the tick gives it a new value on each call, so its readers see every
            // call, even two with the same text.
            composerFocusTick.intValue++
        } else {
            // The draft is left as it is; the text waits in replaceDraftWith until something else
            // reads it.
            replaceDraftWith.value = text
        }
    }

    /** Mentions [path] (a folder when [folder]) at the composer's caret. */
    fun mention(path: String, folder: Boolean) {
        // Both ends of the AtQuery sit at the caret with an empty query, so the reference goes in
        // at the caret position.
        val caret = composerDraft.selection
        // The kind is the literal "folder" or "file", chosen by the flag.
        composerDraft.insertReference(AtQuery(caret, caret, ""), if (folder) "folder" else "file", path)
        composerFocusTick.intValue++
    }

    /**
     * Shows the event [seq] of [sessionId] in the chat: older pages are loaded until it is held (or
     * nothing older is left, or a page fails), then the transcript scrolls to it.
     */
    suspend fun jumpToSeq(sessionId: String?, store: SessionStore, seq: Long) {
        // The tab switches first, so the chat shows even when the loop below stops at once.
        tab = ChatTab.Chat
        // Paging runs only while the caller's session is still the store's current one; a null
        // sessionId or a session switch ends it. The store parameter shadows the class's own store
        // property.
        while (sessionId != null && sessionId == store.currentSessionId.value) {
            // With no conversation held, the method returns and pendingJumpSeq is left unset.
            val held = store.conversation.value ?: return
            // Loaded nodes reach the target once any of them has a seq at or below it. Example:
            // with nodes 120..180 and seq 100, another page is loaded; after one giving 60..180,
            // 60 <= 100 stops the loop. With hasMore false there is nothing older to fetch.
            if (held.nodes.any { it.seq <= seq } || !held.hasMore) break
            // A false result from loadOlderPage ends paging rather than retrying the same page.
            if (!loadOlderPage(store, loadingOlder, loadOlderFailed)) break
        }
        // Set on every path except the null-conversation return, including a session switch or a
        // failed page, so the transcript still gets a target.
        pendingJumpSeq.value = seq
    }
}
