package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.wire.dto.CommandDescriptor
import com.cynoren.dshmobile.core.wire.dto.ContextBreakdownView
import com.cynoren.dshmobile.core.wire.dto.ContextPressureView
import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.core.wire.dto.PermissionSelect
import com.cynoren.dshmobile.core.wire.dto.SessionStatsView
import com.cynoren.dshmobile.core.wire.dto.SkillEntry
import com.cynoren.dshmobile.core.wire.dto.TokenUsageView
import com.cynoren.dshmobile.data.PendingApproval
import com.cynoren.dshmobile.data.PendingQuestions
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.AnimatedPresence
import com.cynoren.dshmobile.ui.screens.main.commands.CommandUiSpec
import com.cynoren.dshmobile.ui.screens.main.commands.activeSlash
import com.cynoren.dshmobile.ui.theme.DsAnimations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Carries ChatBody's arguments as fields so that the composable invoke can read them. ChatBody
 * builds a new instance on each of its compositions, so the class keeps no state of its own beyond
 * what the passed State and MutableState objects hold.
 */
private class ChatScreenBoxContent(
    // Shared ChatScreen dependencies needed by the extracted main content.
    private val store: SessionStore,
    private val composer: ComposerDraft,
    private val attachments: SnapshotStateList<PendingAttachment>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val toast: Pair<State<String?>, (String?) -> Unit>,
    private val unknownCommand: String,
    private val commandFailed: String,
    private val tab: State<ChatTab>,
    private val nodeContext: ChatNodeContext,
    private val chatListState: LazyListState,
    private val workingDirectory: String?,
    private val trajectoryListState: LazyListState,
    private val conversation: State<ConversationSnapshot?>,
    private val currentSessionId: State<String?>,
    private val loadingOlder: MutableState<Boolean>,
    private val loadOlderFailed: MutableState<Boolean>,
    private val pendingJumpSeq: MutableState<Long?>,
    private val sentTick: MutableIntState,
    private val draft: ComposerDraft,
    private val sessionStats: State<SessionStatsView?>,
    private val tokenUsage: State<TokenUsageView?>,
    private val pendingApproval: State<PendingApproval?>,
    private val answerRefused: String,
    private val answerUnsent: String,
    private val pendingQuestions: State<PendingQuestions?>,
    private val commandsAvailable: State<Boolean>,
    private val commands: State<List<CommandDescriptor>>,
    private val skills: State<List<SkillEntry>>,
    private val popup: MutableState<Pair<String, CommandUiSpec.PopupSelect>?>,
    private val mode: ComposerDraft,
    private val imageLimits: State<ImageLimitsView?>,
    private val permissions: State<PermissionSelect?>,
    private val pendingPermission: State<String?>,
    private val contextBreakdown: State<ContextBreakdownView?>,
    private val contextPressure: State<ContextPressureView?>,
    private val composerFocusTick: MutableIntState,
    private val sheet: MutableState<ChatSheet?>,
    private val referencePicker: MutableState<AtQuery?>,
    private val panelKey: MutableState<ComposerKey?>,
) {
    // Uses the box scope only to read maxHeight for the composer cap. For example, an 800dp box
    // caps the composer at 480dp, while a 250dp box gives 150dp, which is raised to the 180dp
    // floor.
    @Composable
    operator fun invoke(box: BoxWithConstraintsScope) {
        // The composer may take 60% of the available height, but never less than 180dp.
        val composerMaxHeight = (box.maxHeight * 0.6f).coerceAtLeast(180.dp)
        // The tab area has weight 1f, so it is measured after the unweighted children and fills
        // what they leave. The tab transition compares enum ordinals: moving to a higher ordinal
        // slides the new content in from a sixth of its width on the right, and moving to a lower
        // one slides it in from the left.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Slides in from the side of the newer tab while the old one fades out.
            AnimatedContent(
                targetState = tab.value,
                modifier = Modifier.weight(1f),
                transitionSpec = {
                    val forward = targetState.ordinal > initialState.ordinal
                    (slideInHorizontally { full -> if (forward) full / 6 else -full / 6 } +
                        fadeIn(DsAnimations.fade, 0f))
                        .togetherWith(
                            fadeOut(DsAnimations.fade, 0f),
                        )
                        .using(SizeTransform(clip = false))
                },
                label = "chatTab",
            ) { selected ->
                ChatTabContent(
                    selected,
                    nodeContext,
                    chatListState,
                    scope,
                    store,
                    workingDirectory,
                    trajectoryListState,
                    conversation,
                    currentSessionId,
                    loadingOlder,
                    loadOlderFailed,
                    pendingJumpSeq,
                    sentTick,
                    composer,
                    draft,
                    sessionStats,
                    tokenUsage,
                )
            }
            // Shows the docks only while a conversation snapshot exists. When the snapshot is
            // null, the whole padded column is skipped, including its 12dp horizontal padding.
            conversation.value?.let { conversation ->
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    val todos = parseTodos(conversation.projections["todos"])
                    AnimatedPresence(
                        todos?.takeIf { it.isNotEmpty() },
                    ) { todos -> TodoDock(todos) }
                    AnimatedPresence(
                        parseGoal(conversation.projections["goal"]),
                    ) { goal -> GoalBar(goal, store) }
                    // An empty queue is turned into null, so QueueDock is only ever handed a
                    // non-empty queue together with the store.
                    AnimatedPresence(
                        conversation.queue.takeIf { queue -> queue.isNotEmpty() },
                    ) { queue -> QueueDock(queue, store) }
                }
            }
            // These values are read here and passed to Composer as plain values. The callbacks
            // further down read draft.text and composer.selection again when they run, so they see
            // the values current at that moment.
            val currentDraft = draft.text
            val currentSelection = composer.selection
            // Keeps the pending approval only if its sessionId equals the session on screen. An
            // approval for any other session becomes null and is not rendered in this column.
            val thisApproval = pendingApproval.value
                ?.takeIf { it.sessionId == currentSessionId.value }
            AnimatedPresence(
                thisApproval,
                enter = DsAnimations.cardEnter,
                exit = DsAnimations.cardExit,
            ) {
                // Errors from the card go to the toast setter, and the refused and unsent strings
                // are passed through for its messages.
                ApprovalCard(
                    state = it,
                    scope = scope,
                    refused = answerRefused,
                    unsent = answerUnsent,
                    store = store,
                    onError = toast.second,
                )
            }
            // Applies the same session filter as the approval card, so questions raised for
            // another session are not rendered here.
            val questions = pendingQuestions.value?.takeIf {
                it.sessionId == currentSessionId.value
            }
            AnimatedPresence(
                questions,
                enter = DsAnimations.cardEnter,
                exit = DsAnimations.cardExit,
            ) {
                // The arguments are positional: question state, scope, refused text, unsent text,
                // toast setter, store and draft. Unlike ApprovalCard, this card also receives the
                // draft.
                QuestionsCard(
                    it,
                    scope,
                    answerRefused,
                    answerUnsent,
                    toast.second,
                    store,
                    draft,
                )
            }
            // Receives only the store and the current session id, not a filtered value. Its weight
            // of 1f with fill = false lets it share the leftover height with the tab area while
            // being allowed to stay shorter than its share.
            ModernQuestions(
                store,
                sessionId = currentSessionId.value,
                modifier = Modifier.weight(1f, fill = false),
            )
            // activeSlash inspects the draft text and the caret to decide whether a slash token is
            // being typed. Its non-null result is passed to the SlashMenuContent instance built
            // from the composer, command and send dependencies.
            AnimatedPresence(
                activeSlash(draft.text, composer.selection),
            ) { active ->
                SlashMenuContent(
                    commandsAvailable = commandsAvailable,
                    commands = commands,
                    skills = skills,
                    composer = composer,
                    draft = draft,
                    attachments = attachments,
                    toast = toast,
                    context = context,
                    store = store,
                    sentTick = sentTick,
                    scope = scope,
                    conversation = conversation,
                    popup = popup,
                    mode = mode,
                    unknownCommand = unknownCommand,
                    commandFailed = commandFailed,
                    imageLimits = imageLimits,
                )(active)
            }
            // Sending is disabled until a session is selected and while a submission is in flight.
            // The retry callback acts only on file attachments, and an out-of-range index is
            // ignored through getOrNull.
            Composer(
                draft = currentDraft,
                onDraftChange = { draft.setText(it) },
                attachments = attachments,
                onRemoveAttachment = { attachments.removeAt(it) },
                onRetryAttachment = {
                    (attachments.getOrNull(it) as? PendingAttachment.File)?.let { file ->
                        startUpload(composer, store, context, file)
                    }
                },
                permissions = permissions.value,
                pendingPermission = pendingPermission.value,
                onPermissionPick = { value ->
                    scope.launch {
                        // Runs in a coroutine on the screen scope. The outcome of changing the
                        // preset is reported through the toast, using the unknown-command and
                        // command-failed strings.
                        setPermissionPresetAndReport(store, value, toast, unknownCommand, commandFailed)
                    }
                },
                contextBreakdown = contextBreakdown.value,
                contextPressure = contextPressure.value,
                running = conversation.value?.running == true,
                enabled = currentSessionId.value != null && !composer.submitting,
                onOpenSheet = { sheet.value = ChatSheet.Commands },
                onSend = { text ->
                    send(
                        composer, attachments, toast, context, store, draft, sentTick, scope,
                        commands, conversation, popup, mode, unknownCommand, commandFailed,
                        imageLimits, text,
                    )
                },
                onStop = { scope.launch { cancelTurn(store) } },
                modifier = Modifier.heightIn(max = composerMaxHeight),
                preparing = composer.preparing,
                cursor = currentSelection,
                onCursorChange = { selection ->
                    composer.setSelection(selection)
                    // A caret right after `@` opens the reference picker for that token.
                    if (draft.text.take(selection).endsWith("@")) {
                        // If activeReference finds no token despite the trailing `@`, this stores
                        // null and the picker stays closed. For example, with text "hi @" and
                        // selection 4, take(4) is "hi @", which ends with `@`, so the picker opens
                        // for that token.
                        referencePicker.value = activeReference(draft.text, selection)
                    }
                },
                references = composer.references,
                onOpenReference = { reference ->
                    if (reference.kind == "session") scope.launch {
                        // A session reference is opened through a suspend call on the scope. It
                        // leaves the panels and panelKey untouched.
                        openSessionFromReference(store, reference)
                    } else {
                        // Any kind other than "session" edits the panel that store.panels holds
                        // for this composer's key, and then selects that panel for display.
                        store.panels[composer.key].also { panel ->
                            if (reference.kind == "folder") {
                                // A folder reference points the panel at the target directory. The
                                // section is reset to 0, and the cached listing is cleared because
                                // it would otherwise belong to the previous directory.
                                panel.directory = reference.target
                                panel.section = 0
                                panel.listing = null
                            } else {
                                // Every kind other than "session" and "folder" is handed to the
                                // panel's open with its target.
                                panel.open(reference.target)
                            }
                        }
                        // Set only after the panel has been updated, for both the folder and the
                        // other kinds, so whatever reads panelKey finds the panel already changed.
                        panelKey.value = composer.key
                    }
                },
                // Without an active `@` token the picker starts empty at the caret.
                onAddReference = {
                    referencePicker.value =
                            activeReference(draft.text, composer.selection)
                                ?: AtQuery(composer.selection, composer.selection, "")
                },
                onSendWith = { text, delivery ->
                    send(
                        composer, attachments, toast, context, store, draft, sentTick, scope,
                        commands, conversation, popup, mode, unknownCommand, commandFailed,
                        imageLimits, text, delivery,
                    )
                },
                focusTick = composerFocusTick.intValue,
            )
            // The `@` picker, while a reference token waits for its target.
            referencePicker.value?.let { query ->
                ReferencePicker(query, composer, store, onDismiss = { referencePicker.value = null })
            }
            // The composer's "+" sheet: attachments, and the commands (one without input runs at once).
            CommandsSheet(
                open = sheet.value == ChatSheet.Commands,
                composer = composer,
                store = store,
                context = context,
                scope = scope,
                toast = toast,
                imageLimits = imageLimits.value,
                commands = if (commandsAvailable.value) commands.value else emptyList(),
                onPickCommand = { command ->
                    if (command.input == null) {
                        // A command without input is sent straight away as its line, through the
                        // same send path as typed text and with no delivery argument.
                        send(
                            composer, attachments, toast, context, store, draft, sentTick, scope,
                            commands, conversation, popup, mode, unknownCommand, commandFailed,
                            imageLimits, command.line,
                        )
                    } else {
                        // A command that needs input replaces the whole current draft with its
                        // prefix, discarding any existing text.
                        draft.setText(command.draftPrefix)
                        // Moves the caret to the end of the prefix just set, so typing continues
                        // after it.
                        composer.setSelection(draft.text.length)
                        // Bumping the tick changes the focusTick value that Composer receives on
                        // the next composition.
                        composerFocusTick.intValue += 1
                    }
                },
                onDismiss = { sheet.value = null },
            )
            // Comes last in the column, so it sits below the composer and the sheet. Both states
            // are read directly and may be null.
            StatsFooter(sessionStats.value, tokenUsage.value)
        }
    }
}

/**
 * The chat screen's body under its top bar and notices: the active tab (transcript or trajectory),
 * the docks, the approval and question cards, the slash menu, the composer and the stats footer,
 * laid out in the constraints of its box. Values the column reads as they are become states here,
 * updated on each composition.
 */
@Composable
internal fun BoxWithConstraintsScope.ChatBody(
    store: SessionStore,
    composer: ComposerDraft,
    attachments: SnapshotStateList<PendingAttachment>,
    context: Context,
    scope: CoroutineScope,
    toast: Pair<State<String?>, (String?) -> Unit>,
    unknownCommand: String,
    commandFailed: String,
    activeTab: State<ChatTab>,
    threadContext: ChatNodeContext,
    chatListState: LazyListState,
    workingDirectory: String?,
    trajectoryListState: LazyListState,
    conversation: ConversationSnapshot?,
    currentSessionId: String?,
    draft: ComposerDraft,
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
    commandsAvailable: Boolean,
    commands: List<CommandDescriptor>,
    skills: State<List<SkillEntry>>,
    commandPopup: MutableState<Pair<String, CommandUiSpec.PopupSelect>?>,
    mode: ComposerDraft,
    imageLimits: State<ImageLimitsView?>,
    permissions: State<PermissionSelect?>,
    pendingPermission: State<String?>,
    contextBreakdown: State<ContextBreakdownView?>,
    contextPressure: State<ContextPressureView?>,
    composerFocusRequest: MutableIntState,
    sheet: MutableState<ChatSheet?>,
    referencePicker: MutableState<AtQuery?>,
    panelKey: MutableState<ComposerKey?>,
) {
    // The lambdas given to Composer and CommandsSheet read conversation.value when they run. A
    // callback captured in an earlier composition therefore still sees the latest snapshot, not
    // the one current when it was created.
    val conversationState = rememberUpdatedState(conversation)
    val currentSessionIdState = rememberUpdatedState(currentSessionId)
    val commandsAvailableState = rememberUpdatedState(commandsAvailable)
    val commandsState = rememberUpdatedState(commands)
    // The arguments follow the class's constructor order, not ChatBody's order; for example, draft
    // comes after sentTick here. They are positional, and several share a type (two
    // MutableState<Boolean>, three ComposerDraft), so reordering them would still compile but
    // would swap their roles.
    ChatScreenBoxContent(
        store, composer, attachments, context, scope, toast, unknownCommand, commandFailed, activeTab,
        threadContext, chatListState, workingDirectory, trajectoryListState, conversationState,
        currentSessionIdState, loadingOlder, loadOlderFailed, pendingJumpSeq, sentTick, draft,
        sessionStats, tokenUsage, pendingApproval, answerRefused, answerUnsent, pendingQuestions,
        commandsAvailableState, commandsState, skills, commandPopup, mode, imageLimits, permissions,
        pendingPermission, contextBreakdown, contextPressure, composerFocusRequest, sheet,
        referencePicker, panelKey,
    )(this)
}
