/*
 * Assembles the chat screen. It builds the content column, runs it inside composition locals that
 * route attachment images and workspace file and folder links to the open session, then composes
 * the sheet host, the workspace panel and three dialogs after it so they draw above. Each overlay
 * is driven by a nullable MutableState passed in from outside: a non-null value shows it, and
 * clearing the value dismisses it. The content's jumpToSeq, editPrompt and mention are handed to
 * those overlays, so picks in a sheet or panel act on the column on screen.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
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
import com.cynoren.dshmobile.data.runCommand
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsDialog
import com.cynoren.dshmobile.ui.components.LocalFileOpener
import com.cynoren.dshmobile.ui.components.LocalFolderOpener
import com.cynoren.dshmobile.ui.media.LocalAttachmentScope
import com.cynoren.dshmobile.ui.screens.main.commands.CommandUiSpec
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The chat screen's layout: its main column (top bar, notices, body) with the open session's
 * attachments and workspace in scope, and over it the sheet picked in [sheet], the workspace panel
 * of [panelKey] and the dialogs the column asks for (feedback on a reply, replacing the draft,
 * rewinding to a prompt). Parameters come in ChatScreenContent's order.
 */
@Composable
internal fun ChatScreenLayout(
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
    // The same content value is invoked inside the provider below and also supplies the callbacks
    // of the sheet host and workspace panel, so those overlays drive the column that is shown.
    val content = ChatScreenContent(
        title, currentSession, detailsOpen, onOpenDrawer, scope, store, onOpenDetails, tab, composer,
        rewindFrom, workingDirectory, currentSessionId, conversation, eventTimes, models, agentPresets,
        subagents, sheet, panelKey, connectionError, draft, composerFocusTick, replaceDraftWith,
        commandsAvailable, commands, feedback, attachments, context, toast, unknownCommand,
        commandFailed, chatListState, trajectoryListState, loadingOlder, loadOlderFailed,
        pendingJumpSeq, sentTick, sessionStats, tokenUsage, pendingApproval, answerRefused,
        answerUnsent, pendingQuestions, skills, popup, mode, imageLimits, permissions,
        pendingPermission, contextBreakdown, contextPressure, referencePicker,
    )
    // Images in the transcript are the open session's attachments on the active host; files and
    // folders it names open in the session's workspace panel.
    val attachmentScope = currentSessionId.value?.let { (store.activeHostKey ?: "") to it }
    // Only content() sees these locals; the sheets, panels and dialogs composed after this block
    // read whatever values sit above this composable. Both openers act on the panel of the current
    // composer's key, whatever key panelKey held before.
    CompositionLocalProvider(
        LocalAttachmentScope provides attachmentScope,
        LocalFileOpener provides { path ->
            store.panels[composer.key].open(path)
            // Setting panelKey after opening makes the panel block further down compose that panel
            // on the next recomposition.
            panelKey.value = composer.key
        },
        LocalFolderOpener provides { path ->
            store.panels[composer.key].browse(path)
            panelKey.value = composer.key
        },
    ) {
        content()
    }

    // A history pick runs jumpToSeq in scope with the session id read at pick time, not when the
    // host was composed; Use text goes to editPrompt.
    ChatSheetHost(
        sheet = sheet,
        store = store,
        scope = scope,
        models = models.value,
        conversation = conversation.value,
        eventTimes = eventTimes,
        loadingOlder = loadingOlder,
        loadOlderFailed = loadOlderFailed,
        agentPresets = agentPresets.value,
        currentSession = currentSession,
        subagents = subagents.value,
        onPickHistory = { seq -> scope.launch { content.jumpToSeq(currentSessionId.value, store, seq) } },
        onUseText = content::editPrompt,
    )

    // The panel shown is the one stored under panelKey; dismissing clears the key, and a mention
    // made in the panel is passed to the column's mention.
    panelKey.value?.let { key ->
        WorkspacePanels(store, store.panels[key], onDismiss = { panelKey.value = null }, onMention = content::mention)
    }

    // The triple is the composer key, the message id and whether the feedback is positive; the
    // dialog goes away when feedback is cleared.
    feedback.value?.let { (key, messageId, positive) ->
        FeedbackDialog(store, key, messageId, positive, onDismiss = { feedback.value = null })
    }

    // Confirming clears the request first so the dialog leaves, replaces the text through setText
    // (which drops references whose mentions vanish), puts the caret at the end and increments
    // composerFocusTick, so observers of the counter see a change even when the same text is
    // confirmed twice.
    replaceDraftWith.value?.let { text ->
        ConfirmDialog(
            title = stringResource(R.string.hold_replace_draft_title),
            body = stringResource(R.string.hold_replace_draft_body),
            confirmLabel = stringResource(R.string.hold_replace_draft_confirm),
            onDismiss = { replaceDraftWith.value = null },
            onConfirm = {
                replaceDraftWith.value = null
                composer.setText(text)
                composer.setSelection(text.length)
                composerFocusTick.intValue++
            },
        )
    }

    // The request is cleared before the command is sent, so the dialog closes at once; picking seq
    // 42 with mode "both" runs "/rewind 42 both", and the outcome goes to report along with the
    // toast and the unknown-command and failure strings.
    rewindFrom.value?.let { (seq, preview) ->
        RewindDialog(
            preview = preview,
            onDismiss = { rewindFrom.value = null },
            onRewind = { rewindMode ->
                rewindFrom.value = null
                scope.launch { report(toast, unknownCommand, commandFailed, store.runCommand("/rewind $seq $rewindMode")) }
            },
        )
    }
}

/**
 * Asks how to rewind to the prompt [preview]: the chat only, or the chat and the files; [onRewind]
 * gets the mode ("chat" or "both").
 */
@Composable
private fun RewindDialog(preview: String, onDismiss: () -> Unit, onRewind: (String) -> Unit) {
    val c = DsTheme.colors
    DsDialog(title = stringResource(R.string.rewind_to), onDismiss = onDismiss) {
        // A blank preview is replaced by a placeholder string, and a long one is cut to three
        // lines.
        Text(
            preview.ifBlank { stringResource(R.string.rewind_no_text) },
            color = c.labelSecondary,
            style = DsType.small13,
            maxLines = 3,
        )
        // Each entry is the mode value handed to onRewind, its label and its hint, shown as a
        // button above its hint in this order.
        listOf(
            Triple("chat", R.string.rewind_mode_chat, R.string.rewind_mode_chat_hint),
            Triple("both", R.string.rewind_mode_both, R.string.rewind_mode_both_hint),
        ).forEach { (value, label, hint) ->
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny)) {
                // The dialog does not dismiss itself here; in ChatScreenLayout, onRewind clears
                // rewindFrom, which removes the dialog.
                DsButton(stringResource(label), onClick = { onRewind(value) }, modifier = Modifier.fillMaxWidth(), variant = DsButtonVariant.Outline)
                Text(stringResource(hint), color = c.labelTertiary, style = DsType.caption11)
            }
        }
    }
}
