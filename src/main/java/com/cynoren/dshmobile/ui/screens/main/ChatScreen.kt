/*
 * Gathers everything the chat screen needs and hands it to ChatScreenContent in one call. The
 * session's data comes from the store's flows, collected with collectAsStateWithLifecycle so that
 * collection pauses while the lifecycle is below started. UI-only state, such as the tab, the open
 * sheet, a pending rewind, feedback and popups, is created here with remember or rememberSaveable.
 * The composer is looked up by host and session, so switching sessions switches drafts. Derived
 * views such as stats, token usage and context pressure are decoded from the conversation through
 * rememberProjection.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.ContextBreakdownView
import com.cynoren.dshmobile.core.wire.dto.ContextPressureView
import com.cynoren.dshmobile.core.wire.dto.ImageLimitsView
import com.cynoren.dshmobile.core.wire.dto.SessionStatsView
import com.cynoren.dshmobile.core.wire.dto.TokenUsageView
import com.cynoren.dshmobile.data.ProjectionFlow
import com.cynoren.dshmobile.data.composers
import com.cynoren.dshmobile.ui.components.rememberDsToast
import com.cynoren.dshmobile.ui.rememberSessionStore
import com.cynoren.dshmobile.ui.screens.main.commands.CommandUiSpec
import com.cynoren.dshmobile.ui.theme.DsTheme
import kotlinx.serialization.KSerializer

/** The projections of the open session the chat screen shows besides its conversation. */
private const val STATS_PROJECTION = "stats"
private const val TOKEN_USAGE_PROJECTION = "tokenUsage"
private const val CONTEXT_BREAKDOWN_PROJECTION = "contextBreakdown"
private const val CONTEXT_PRESSURE_PROJECTION = "contextPressure"
private const val IMAGE_LIMITS_PROJECTION = "imageLimits"

/**
 * The chat screen of the open session: its top bar (the menu button calls [onMenuClick], the
 * details button [onOpenDetails], hidden while [detailsOpen]), its transcript or trajectory, the
 * docks and cards, the composer, and the sheets it opens. Its state lives here; the store brings
 * the session's.
 */
@Composable
fun ChatScreen(onMenuClick: () -> Unit, onOpenDetails: () -> Unit, detailsOpen: Boolean) {
    // The store is obtained here once, and rememberProjection obtains it again for each projection
    // it decodes.
    val store = rememberSessionStore()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val toast = rememberDsToast()

    // sessions and connection are read through by delegation. currentSessionId and conversation
    // stay as State objects and are passed on that way; only their value is read here.
    val sessions by store.sessions.collectAsStateWithLifecycle()
    val connection by store.connectionState.collectAsStateWithLifecycle()
    val currentSessionId = store.currentSessionId.collectAsStateWithLifecycle()
    val conversation = store.conversation.collectAsStateWithLifecycle()
    // currentSession is null when no session is open or when the session list does not yet contain
    // the current id.
    val sessionId = currentSessionId.value
    val currentSession = sessions.firstOrNull { it.sessionId == sessionId }

    // One composer per session of a host, kept by the store, so a draft survives a switch and a
    // draft staged for a new session (an automation or plugin draft) is there when it opens.
    val key = ComposerKey(connection.host?.id ?: "", sessionId ?: "")
    // A missing host id or session id falls back to an empty string in the key. remember(key)
    // fetches the composer from the store again only when the host or the session changes, so
    // recompositions within one session keep the same composer.
    val composer = remember(key) { store.composers[key] }

    // commandsAvailable tells a command list that has not arrived (null) apart from an empty one,
    // while commands flattens null to an empty list for readers that only iterate.
    val commandList = store.commands.collectAsStateWithLifecycle()
    val commandsAvailable = remember { derivedStateOf { commandList.value != null } }
    val commands = remember { derivedStateOf { commandList.value.orEmpty() } }
    // The map is rebuilt only when the journal instance changes. A time of zero or below becomes
    // null, so seq 7 recorded at 0 maps to 7 → null. If a seq repeats, associate keeps the later
    // entry's time.
    val journal = conversation.value?.journal
    // An event recorded without a time has none to show.
    val eventTimes = remember(journal) { journal.orEmpty().associate { it.seq to it.time.takeIf { time -> time > 0L } } }

    // The remember calls without keys keep their state across session switches. loadingOlder,
    // loadOlderFailed and pendingJumpSeq are keyed on sessionId and start fresh for each session.
    // The tab uses rememberSaveable, so it also survives recreation. The same composer object is
    // passed as composer, draft and mode.
    ChatScreenContent(
        colors = DsTheme.colors,
        toast = toast,
        title = currentSession?.title.orEmpty(),
        currentSession = currentSession,
        detailsOpen = detailsOpen,
        onOpenDrawer = onMenuClick,
        scope = scope,
        store = store,
        onOpenDetails = onOpenDetails,
        tab = rememberSaveable { mutableStateOf(ChatTab.Chat) },
        composer = composer,
        rewindFrom = remember { mutableStateOf<Pair<Long, String>?>(null) },
        workingDirectory = currentSession?.cwd,
        currentSessionId = currentSessionId,
        conversation = conversation,
        eventTimes = eventTimes,
        models = store.models.collectAsStateWithLifecycle(),
        agentPresets = store.agentPresets.collectAsStateWithLifecycle(),
        subagents = store.subagents.collectAsStateWithLifecycle(),
        sheet = remember { mutableStateOf<ChatSheet?>(null) },
        panelKey = remember { mutableStateOf<ComposerKey?>(null) },
        connectionError = store.connectionError.collectAsStateWithLifecycle(),
        draft = composer,
        composerFocusTick = remember { mutableIntStateOf(0) },
        replaceDraftWith = remember { mutableStateOf<String?>(null) },
        commandsAvailable = commandsAvailable,
        commands = commands,
        feedback = remember { mutableStateOf<Triple<ComposerKey, String, Boolean>?>(null) },
        attachments = composer.attachments,
        context = context,
        unknownCommand = stringResource(R.string.err_command_unknown),
        commandFailed = stringResource(R.string.err_command_failed),
        chatListState = rememberLazyListState(),
        trajectoryListState = rememberLazyListState(),
        loadingOlder = remember(sessionId) { mutableStateOf(false) },
        loadOlderFailed = remember(sessionId) { mutableStateOf(false) },
        pendingJumpSeq = remember(sessionId) { mutableStateOf<Long?>(null) },
        sentTick = remember { mutableIntStateOf(0) },
        sessionStats = rememberProjection(STATS_PROJECTION, SessionStatsView.serializer()),
        tokenUsage = rememberProjection(TOKEN_USAGE_PROJECTION, TokenUsageView.serializer()),
        pendingApproval = store.pendingApproval.collectAsStateWithLifecycle(),
        answerRefused = stringResource(R.string.questions_answer_refused),
        answerUnsent = stringResource(R.string.questions_answer_unsent),
        pendingQuestions = store.pendingQuestions.collectAsStateWithLifecycle(),
        skills = store.skills.collectAsStateWithLifecycle(),
        popup = remember { mutableStateOf<Pair<String, CommandUiSpec.PopupSelect>?>(null) },
        mode = composer,
        imageLimits = rememberProjection(IMAGE_LIMITS_PROJECTION, ImageLimitsView.serializer()),
        permissions = store.permissions.collectAsStateWithLifecycle(),
        pendingPermission = store.pendingPermission.collectAsStateWithLifecycle(),
        contextBreakdown = rememberProjection(CONTEXT_BREAKDOWN_PROJECTION, ContextBreakdownView.serializer()),
        contextPressure = rememberProjection(CONTEXT_PRESSURE_PROJECTION, ContextPressureView.serializer()),
        referencePicker = remember { mutableStateOf<AtQuery?>(null) },
    )
}

/** The open session's projection [key], decoded; null while it is missing or does not decode. */
@Composable
private fun <T> rememberProjection(key: String, serializer: KSerializer<T>) =
    rememberSessionStore().let { store ->
        remember(store, key) { ProjectionFlow(store.conversation, key, store, serializer) }.collectAsStateWithLifecycle(null)
    }
