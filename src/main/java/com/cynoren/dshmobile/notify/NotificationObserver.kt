/*
 * The three collectors launched by start feed a shared post path. Conversation snapshots, session
 * rows and `$events` frames each become CompletionEvents, and post filters them by settings,
 * foreground state, the system's notification switch and dedupKey before DshNotifications shows
 * them. lastSeq, posted and requests are guarded by one lock because the collectors run
 * concurrently on Dispatchers.Default, whereas running is written only by the session-list
 * collector. Each call to start launches another three collectors.
 */
package com.cynoren.dshmobile.notify

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.cynoren.dshmobile.connection.ConnectionManager
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.core.notify.CompletionEvent
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.session.SessionEventEnvelope
import com.cynoren.dshmobile.core.session.TURN_END_EVENT
import com.cynoren.dshmobile.core.wire.dto.ApprovalRequestEvent
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionRequestEvent
import com.cynoren.dshmobile.core.wire.dto.GoalPhase
import com.cynoren.dshmobile.core.wire.dto.GoalSnapshot
import com.cynoren.dshmobile.core.wire.dto.RemoteEventFrame
import com.cynoren.dshmobile.core.wire.dto.RemoteEventFrameSerializer
import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Turns the connected harness's session activity into [CompletionEvent]s and posts them while the
 * app is in the background, as the notify settings allow, once per dedupKey: from the open
 * session's log a turn's end and a goal completed or blocked, from the session list a session that
 * stopped running, and from `$events` the questions and approvals the harness raises. A session's
 * log from before it was first seen is history, not news.
 */
@Singleton
class NotificationObserver @Inject constructor(
    private val store: SessionStore,
    private val connectionManager: ConnectionManager,
    private val notifications: DshNotifications,
    private val hostsStore: HostsStore,
    @ApplicationContext private val context: Context,
) {
    /**
     * SupervisorJob keeps a failure in one collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()
    /**
     * The newest journal seq seen per session id, also used as the seq of request events for that
     * session.
     */
    private val lastSeq = HashMap<String, Long>()
    /**
     * The dedupKeys already shown. A key leaves this set only on a Cancel frame, so each event is
     * posted at most once until then.
     */
    private val posted = HashSet<String>()
    /** The event each request (by its `$events` eventId) was seen as, so a request raised again keeps its key. */
    private val requests = HashMap<String, CompletionEvent>()
    /**
     * The session ids running in the previous session list, compared with the next list to find
     * the ones that stopped.
     */
    private var running = emptySet<String>()

    fun start() {
        // Android runs lifecycle-process's initializer from the manifest's provider before the app starts; Robolectric
        // runs no manifest providers, so it is started here as that provider would start it.
        if (!AppInitializer.getInstance(context).isEagerlyInitialized(ProcessLifecycleInitializer::class.java)) {
            InitializationProvider().attachInfo(context, null)
        }
        // Null conversations, when no session is open, are skipped.
        scope.launch { store.conversation.collect { it?.let { c -> onConversation(c) } } }
        scope.launch { store.sessions.collect(::onSessions) }
        scope.launch {
            // Frames that do not decode as a RemoteEventFrame are dropped.
            connectionManager.events.collect { frame -> store.decodeOrNull(RemoteEventFrameSerializer, frame)?.let { onEvent(it) } }
        }
    }

    private suspend fun onConversation(c: ConversationSnapshot) {
        // An empty journal changes nothing.
        val newest = c.journal.lastOrNull()?.seq ?: return
        // put returns the previous value, so the first snapshot of a session only records its
        // newest seq and returns without posting its history. Later, with lastSeq at 40 and a
        // snapshot ending at 45, seen is 40 and events 41 to 45 are posted. The max keeps lastSeq
        // from moving back when an older snapshot arrives.
        val seen = synchronized(lock) { lastSeq.put(c.sessionId, maxOf(newest, lastSeq[c.sessionId] ?: newest)) } ?: return
        c.journal.filter { it.seq > seen }.forEach { e -> eventOf(c.sessionId, e)?.let { post(it) } }
    }

    private fun eventOf(sessionId: String, e: SessionEventEnvelope): CompletionEvent? {
        val data = e.data as? JsonObject
        // A turn end carries its turn number from data.turn, or 0 when that is missing or not an
        // integer.
        if (e.type == TURN_END_EVENT) return CompletionEvent.TurnComplete(sessionId, e.seq, (data?.get("turn") as? JsonPrimitive)?.intOrNull ?: 0)
        // Beyond turn ends, only goal/ events with a decodable data.goal count, and only the
        // complete and blocked phases notify.
        if (!e.type.startsWith("goal/")) return null
        val goal = data?.get("goal")?.let { store.decodeOrNull(GoalSnapshot.serializer(), it) } ?: return null
        return when (goal.phase) {
            GoalPhase.COMPLETE -> CompletionEvent.GoalComplete(sessionId, e.seq, goal.objective)
            GoalPhase.BLOCKED -> CompletionEvent.GoalBlocked(sessionId, e.seq, goal.blockedReason?.message)
            else -> null
        }
    }

    /** A session other than the open one (whose log tells its turns) that stopped running is idle. */
    private suspend fun onSessions(rows: List<SessionRow>) {
        // running is replaced on every list, so a session is reported idle only on the list where
        // it turns from running to not running. A session that drops out of the list is not
        // reported.
        val was = running
        running = rows.filter { it.running }.mapTo(HashSet()) { it.sessionId }
        val open = store.currentSessionId.value
        rows.filter { !it.running && it.sessionId in was && it.sessionId != open }
            .forEach { post(CompletionEvent.SessionIdle(it.sessionId, it.updatedAt)) }
    }

    private suspend fun onEvent(frame: RemoteEventFrame) {
        when (frame) {
            is RemoteEventFrame.Waterfall -> {
                // lastSeq is looked up by the frame's agentId, and is 0 when that log was never
                // seen.
                val seq = synchronized(lock) { lastSeq[frame.agentId] } ?: 0L
                // A request raised again under a known eventId reuses its stored event. Its
                // dedupKey is therefore unchanged, and post skips it as already shown.
                val event = synchronized(lock) { requests[frame.eventId] } ?: when (frame.event) {
                    // Questions use the first question's text, and approvals take the reason in
                    // the device's language tag. An undecodable request or any other event name
                    // posts nothing.
                    QUESTIONS_REQUEST_EVENT -> store.decodeOrNull(AskUserQuestionRequestEvent.serializer(), frame.request)?.let {
                        CompletionEvent.QuestionRequested(frame.agentId, seq, it.questions.firstOrNull()?.question)
                    }
                    APPROVAL_REQUEST_EVENT -> store.decodeOrNull(ApprovalRequestEvent.serializer(), frame.request)?.let {
                        CompletionEvent.ReviewRequested(frame.agentId, seq, frame.eventId, it.toolName, it.reasonFor(Locale.getDefault().toLanguageTag()))
                    }
                    else -> null
                } ?: return
                // The event is recorded whether or not post goes on to show it.
                synchronized(lock) { requests[frame.eventId] = event }
                post(event)
            }
            // A request answered or withdrawn: its notification goes, and its key is free for the next one.
            is RemoteEventFrame.Cancel -> synchronized(lock) { requests.remove(frame.eventId)?.dedupKey?.also(posted::remove) }
                ?.let(notifications::cancel)
            else -> Unit
        }
    }

    private suspend fun post(event: CompletionEvent) {
        // The settings are read again for each event.
        val settings = hostsStore.settings.first()
        val wanted = when (event) {
            is CompletionEvent.QuestionRequested, is CompletionEvent.ReviewRequested -> settings.notifyNeedsAction
            is CompletionEvent.GoalComplete, is CompletionEvent.GoalBlocked -> settings.notifyGoal
            is CompletionEvent.TurnComplete, is CompletionEvent.SessionIdle -> settings.notifyTurnComplete
        }
        // Foreground means the process is at least STARTED. In that state, with the setting off,
        // or with the app's notifications disabled, nothing is posted and the key is not marked as
        // posted.
        val foreground = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        if (!wanted || foreground || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        // add returns false for a key already present, so each dedupKey is shown once until a
        // Cancel frame frees it.
        if (!synchronized(lock) { posted.add(event.dedupKey) }) return
        notifications.post(event, detailOf(event))
    }

    /** The question, tool, objective or reason; else the session's title. */
    private fun detailOf(event: CompletionEvent): String? = when (event) {
        is CompletionEvent.QuestionRequested -> event.firstQuestion
        is CompletionEvent.ReviewRequested -> event.reason ?: event.toolName
        is CompletionEvent.GoalComplete -> event.objective
        is CompletionEvent.GoalBlocked -> event.reason
        else -> null
    } ?: store.sessions.value.firstOrNull { it.sessionId == event.sessionId }?.title

    /**
     * The `$events` names the observer turns into notifications; frames with any other name post
     * nothing.
     */
    private companion object {
        const val APPROVAL_REQUEST_EVENT = "approval/request"
        const val QUESTIONS_REQUEST_EVENT = "user-questions/request"
    }
}
