package com.cynoren.dshmobile.data

import android.content.Context
import android.util.Log
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.ConnectionManager
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.connection.ConnectionUiState
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.core.session.AssistantLiveState
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.session.EventFold
import com.cynoren.dshmobile.core.session.QueueItem
import com.cynoren.dshmobile.core.session.SessionEventEnvelope
import com.cynoren.dshmobile.core.wire.ApiException
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.RemoteStreamMux
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.encodeToJsonElement
import com.cynoren.dshmobile.core.wire.requestOf
import com.cynoren.dshmobile.core.wire.dto.AgentPresetListValue
import com.cynoren.dshmobile.core.wire.dto.ApprovalRequestEvent
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionRequestEvent
import com.cynoren.dshmobile.core.wire.dto.CommandDescriptor
import com.cynoren.dshmobile.core.wire.dto.GoalRef
import com.cynoren.dshmobile.core.wire.dto.JobView
import com.cynoren.dshmobile.core.wire.dto.ModelCatalog
import com.cynoren.dshmobile.core.wire.dto.ModelSelectionProjection
import com.cynoren.dshmobile.core.wire.dto.PermissionCatalog
import com.cynoren.dshmobile.core.wire.dto.PermissionSelect
import com.cynoren.dshmobile.core.wire.dto.QueuedInboxItem
import com.cynoren.dshmobile.core.wire.dto.RemoteEventFrame
import com.cynoren.dshmobile.core.wire.dto.RemoteEventFrameSerializer
import com.cynoren.dshmobile.core.wire.dto.SessionAddress
import com.cynoren.dshmobile.core.wire.dto.SessionControlFrame
import com.cynoren.dshmobile.core.wire.dto.SessionCreateRequest
import com.cynoren.dshmobile.core.wire.dto.SessionFollowFrame
import com.cynoren.dshmobile.core.wire.dto.SessionFollowRequest
import com.cynoren.dshmobile.core.wire.dto.SessionForkRequest
import com.cynoren.dshmobile.core.wire.dto.SessionForkValue
import com.cynoren.dshmobile.core.wire.dto.SessionHistoryRecord
import com.cynoren.dshmobile.core.wire.dto.SessionListRequest
import com.cynoren.dshmobile.core.wire.dto.SessionListValue
import com.cynoren.dshmobile.core.wire.dto.SessionModelsValue
import com.cynoren.dshmobile.core.wire.dto.SessionPage
import com.cynoren.dshmobile.core.wire.dto.SessionPageRequest
import com.cynoren.dshmobile.core.wire.dto.SessionRenameRequest
import com.cynoren.dshmobile.core.wire.dto.SessionRenameValue
import com.cynoren.dshmobile.core.wire.dto.SessionSearchRequest
import com.cynoren.dshmobile.core.wire.dto.SessionSearchValue
import com.cynoren.dshmobile.core.wire.dto.SessionSummary
import com.cynoren.dshmobile.core.wire.dto.SkillEntry
import com.cynoren.dshmobile.core.wire.dto.SkillListRequest
import com.cynoren.dshmobile.core.wire.dto.SkillListValue
import com.cynoren.dshmobile.core.wire.dto.SubagentCatalog
import com.cynoren.dshmobile.core.wire.dto.SubagentListEntry
import com.cynoren.dshmobile.core.wire.dto.SubagentListRequest
import com.cynoren.dshmobile.core.wire.dto.WorkspaceArchiveSessionRequest
import com.cynoren.dshmobile.core.wire.dto.WorkspaceArchiveSessionValue
import com.cynoren.dshmobile.core.wire.dto.WorkspaceArchiveValue
import com.cynoren.dshmobile.core.wire.dto.WorkspaceCreateRequest
import com.cynoren.dshmobile.core.wire.dto.WorkspaceCreateValue
import com.cynoren.dshmobile.core.wire.dto.WorkspaceDeleteRequest
import com.cynoren.dshmobile.core.wire.dto.WorkspaceDeleteValue
import com.cynoren.dshmobile.core.wire.dto.WorkspaceFollowFrame
import com.cynoren.dshmobile.core.wire.dto.WorkspacePinValue
import com.cynoren.dshmobile.core.wire.dto.WorkspaceRenameRequest
import com.cynoren.dshmobile.core.wire.dto.WorkspaceRenameValue
import com.cynoren.dshmobile.core.wire.dto.WorkspaceSessionActiveDetails
import com.cynoren.dshmobile.core.wire.dto.WorkspaceUnarchiveSessionRequest
import com.cynoren.dshmobile.core.wire.dto.WorkspaceView
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/*
 * What SessionStore asks of the harness (payloads as DshApiClient.kt describes: a method's
 * arguments travel as {"request": {...}}; "capability-unavailable" marks a method the host lacks).
 *
 * RPC methods (payload -> value):
 * - session/list               SessionListRequest {cursor?}                    -> SessionListValue {items: [SessionSummary]}
 * - session/search             SessionSearchRequest {query}                    -> SessionSearchValue {items: [{sessionId, snippet}], hasMore}
 *                              (searches message content; capability-unavailable: titles only)
 * - session/create             SessionCreateRequest {workspaceId?}             -> SessionSummary (DshApiClient.sessionCreate)
 * - session/rename             SessionRenameRequest {sessionId, title}         -> SessionRenameValue {title, seq}
 * - session/fork               SessionForkRequest {sessionId, atSeq?}          -> SessionForkValue {sessionId}
 * - session/page               SessionPageRequest {address, throughSeq, beforeSeq?, maxMessages?} -> SessionPage {records, hasMore}
 * - workspace/create           WorkspaceCreateRequest {path}                   -> WorkspaceCreateValue {workspace, created}
 * - workspace/rename           WorkspaceRenameRequest {workspaceId, title}     -> WorkspaceRenameValue {workspace}
 * - workspace/delete           WorkspaceDeleteRequest {workspaceId}            -> WorkspaceDeleteValue {deleted}
 * - workspace/archiveSession   WorkspaceArchiveSessionRequest {sessionId, stopActivity?} -> WorkspaceArchiveSessionValue {archivedSessionIds};
 *                              a session still running work without stopActivity is refused with code
 *                              "workspace/session-active" ([SESSION_ACTIVE]) and details WorkspaceSessionActiveDetails
 *                              {sessionId, activity: [{kind, items}]}; with stopActivity true the work is stopped first
 * - workspace/unarchiveSession WorkspaceUnarchiveSessionRequest {sessionId}    -> WorkspaceArchiveValue {archivedSessionIds}
 * - workspace/pinSession       {sessionId, pinned}                             -> WorkspacePinValue {pinnedSessionIds}
 * - model/catalog              {sessionId}                                     -> ModelCatalog
 * - skill/list                 SkillListRequest {sessionId}                    -> SkillListValue {skills}
 * - subagent/list              SubagentListRequest {parentSessionId}           -> SubagentCatalog {entries, parentAvailable}
 * - command/list               {sessionId}                                     -> [CommandDescriptor]
 * - agentPreset/list           no payload                                      -> AgentPresetListValue {presets, modeSelectionEnabled}
 * - permission/catalog         no payload                                      -> PermissionCatalog {options}
 * - plugins/bundles            no payload (feature probe, Plugins.kt)          -> [PluginBundle]
 * - automation/list            no payload (feature probe, Automations.kt)      -> [AutomationTask]
 * - plugins/operation          {requestId} (PluginOperations.resume)           -> PluginChangeResult
 *
 * Streams over /api/remote.mux (endpoint, open payload -> item values):
 * - session/control    {}  -> SessionControlFrame: baseline {value: {queues, jobs, projections}}, queue {sessionId, items},
 *                             projection {sessionId, key, value, seq}, jobs {sessionId, jobs}
 * - workspace/follow   {}  -> WorkspaceFollowFrame: baseline {workspaces, workspaceIds, archivedSessionIds, pinnedSessionIds?},
 *                             archived, order, pinned, remove {workspaceId}, upsert {workspace}
 * - $events            {}  (opened by ConnectionManager, read through its `events`) -> RemoteEventFrame: ready {clientId, host: {home}}, waterfall {event: "approval/request" |
 *                             "user-questions/request", eventId, agentId (the session), request}, cancel {eventId},
 *                             emit {event, args}
 * - session/follow     {"request": SessionFollowRequest {address, maxMessages?, assistantStream?}}
 *                          -> SessionFollowFrame: snapshot {cursor, records, hasMore, projections, assistantStream?},
 *                             entry {record}, assistant-stream frames (start, chunk, end); a subagent address follows a child
 */

/** The verified `GoalRef` out of a `goal` projection value, or null when it is missing/unverified. */
internal fun goalRefFromProjection(value: JsonElement?): GoalRef? {
    // Null, arrays and primitives never carry a goal.
    if (value !is JsonObject) return null
    // Accepts both a wrapper holding a `goal` key and a bare GoalRef object; a `goal` key with a
    // non-object value fails decoding below and yields null.
    val goalElement = if (value.containsKey("goal")) value["goal"] else value
    // A malformed or mismatched element decodes to null instead of throwing.
    val ref = goalElement?.let { runCatching { decodeFromJsonElement(GoalRef.serializer(), it) }.getOrNull() }
    // A ref counts as verified only with a non-blank id and a revision of at least 1, so revision
    // 0 is treated as missing.
    return ref?.takeIf { it.id.isNotBlank() && it.revision > 0 }
}

/** Inbox projection name. */
private const val INBOX_PROJECTION = "inbox"

/** Agent preset projection name. */
private const val AGENT_PRESET_PROJECTION = "agentPreset"

/** Subagent catalog projection name. */
private const val SUBAGENT_CATALOG_PROJECTION = "subagentCatalog"

/** Refusal reason for a question that is no longer pending. */
const val NOT_PENDING = "not-pending"

/**
 * Does this outcome settle the pending post we raised? Accepted posts do; refusals only when the
 * question is no longer pending; unsent posts never do.
 */
fun settlesRequest(outcome: QuestionOutcome): Boolean = when (outcome) {
    is QuestionOutcome.Accepted -> true
    is QuestionOutcome.Refused -> outcome.reason == NOT_PENDING
    is QuestionOutcome.Unsent -> false
}

/** Maps a workspace view to its row; an unparseable `updatedAt` becomes 0. */
internal fun WorkspaceView.toRow(): WorkspaceRow = WorkspaceRow(
    workspaceId = workspaceId,
    path = path,
    title = title,
    sessionIds = sessionIds,
    updatedAtEpoch = runCatching { Instant.parse(updatedAt).toEpochMilli() }.getOrDefault(0L),
)

/**
 * Next value of the older-history `hasMore` flag after a page lands: there is more only while the page
 * brought fresh entries and the host reports more or the page was over-delivered.
 */
internal fun nextHasMore(freshCount: Int, hostHasMore: Boolean, overDelivered: Boolean): Boolean =
    freshCount > 0 && (hostHasMore || overDelivered)

/** Error code of an archive the host refuses because the session still runs work. */
internal const val SESSION_ACTIVE = "workspace/session-active"

/** How many messages a follow asks for at first, and how many each older page brings. */
private const val FOLLOW_PAGE = 200
private const val OLDER_PAGE = 100

/** The projection holding a session's permission select, and the one holding its model selection. */
private const val PERMISSIONS_PROJECTION = "permissions"
private const val MODEL_SELECTION_PROJECTION = "modelSelection"

/** The `$events` requests this client answers. */
private const val APPROVAL_REQUEST_EVENT = "approval/request"
private const val QUESTIONS_REQUEST_EVENT = "user-questions/request"

/**
 * The hub the UI reads: the active host's sessions, workspaces, archived and pinned ids, queues,
 * jobs, the open session's conversation, pending approvals and questions, and which optional
 * features the host offers. It follows [ConnectionManager]'s host: while that host is connected
 * it keeps its `session/control`, `workspace/follow` and `$events` streams open, and the open
 * session's `session/follow`. Actions answer once the host has; the streams then bring the rest.
 */
@Singleton
class SessionStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val connectionManager: ConnectionManager,
    val hostsStore: HostsStore,
) {
    /** Guards the session list and the states it is built from. */
    internal val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val connectionState: StateFlow<ConnectionUiState> = connectionManager.state

    /** The id of the host the store follows (ConnectionManager's current host); null before any host. */
    val activeHostKey: String?
        get() = connectionState.value.host?.id

    /** The host whose state this store holds; told apart from [activeHostKey] until a switch is merged. */
    private var heldHostKey: String? = null

    // ── Sessions and workspaces ─────────────────────────────────────────────
    private var summaries: List<SessionSummary> = emptyList()

    /** `sessionId` → kinds of question cards waiting on it (see [pendingQuestionKinds]). */
    internal var modernQuestionKinds: Map<String, Set<String>> = emptyMap()
    private val _sessions = MutableStateFlow<List<SessionRow>>(emptyList())

    /** Every session of the host, archived ones included, in the host's order. */
    val sessions: StateFlow<List<SessionRow>> = _sessions.asStateFlow()
    private val _archivedSessionIds = MutableStateFlow<Set<String>>(emptySet())
    val archivedSessionIds: StateFlow<Set<String>> = _archivedSessionIds.asStateFlow()
    private val _pinnedSessionIds = MutableStateFlow<List<String>?>(null)

    /** Pinned sessions, or null when the host keeps no pins. */
    val pinnedSessionIds: StateFlow<List<String>?> = _pinnedSessionIds.asStateFlow()
    private val _workspaces = MutableStateFlow<List<WorkspaceRow>>(emptyList())

    /** The host's workspaces in its manual order. */
    val workspaces: StateFlow<List<WorkspaceRow>> = _workspaces.asStateFlow()
    private val _currentSessionId = MutableStateFlow<String?>(null)
    val currentSessionId: StateFlow<String?> = _currentSessionId.asStateFlow()

    /** "updated" or "manual", as the user last chose. */
    val sessionSort: StateFlow<String> = hostsStore.sessionSort.stateIn(scope, SharingStarted.Eagerly, "updated")
    private val _contentSearchAvailable = MutableStateFlow(true)

    /** False once the host refused to search message content; titles are then searched alone. */
    val contentSearchAvailable: StateFlow<Boolean> = _contentSearchAvailable.asStateFlow()

    // ── Control state ───────────────────────────────────────────────────────
    private val _sessionQueues = MutableStateFlow<Map<String, List<QueueItem>>>(emptyMap())
    val sessionQueues: StateFlow<Map<String, List<QueueItem>>> = _sessionQueues.asStateFlow()
    private val _jobs = MutableStateFlow<Map<String, List<JobView>>>(emptyMap())
    val jobs: StateFlow<Map<String, List<JobView>>> = _jobs.asStateFlow()

    /** True once the host has listed a session's jobs, so it takes job controls. */
    internal val _jobControls = MutableStateFlow(false)
    val jobControls: StateFlow<Boolean> = _jobControls.asStateFlow()
    private val projections = HashMap<String, Map<String, JsonElement>>()

    // ── The open session ────────────────────────────────────────────────────
    private val _conversation = MutableStateFlow<ConversationSnapshot?>(null)
    val conversation: StateFlow<ConversationSnapshot?> = _conversation.asStateFlow()
    private val followRecords = ArrayList<SessionEventEnvelope>()
    private val live = AssistantLiveState()
    private var followHasMore = false
    private var followCursor = 0
    private var followJob: Job? = null
    private var sessionJob: Job? = null
    private val olderMutex = Mutex()
    internal val _subagentConversation = MutableStateFlow<ConversationSnapshot?>(null)
    val subagentConversation: StateFlow<ConversationSnapshot?> = _subagentConversation.asStateFlow()
    private var subagentJob: Job? = null
    private val _subagents = MutableStateFlow<List<SubagentListEntry>>(emptyList())
    val subagents: StateFlow<List<SubagentListEntry>> = _subagents.asStateFlow()
    internal val _models = MutableStateFlow<SessionModelsValue?>(null)
    val models: StateFlow<SessionModelsValue?> = _models.asStateFlow()
    private val _skills = MutableStateFlow<List<SkillEntry>>(emptyList())
    val skills: StateFlow<List<SkillEntry>> = _skills.asStateFlow()
    private val _commands = MutableStateFlow<List<CommandDescriptor>?>(null)

    /** The host's slash commands; null until listed or when the host has none to offer. */
    val commands: StateFlow<List<CommandDescriptor>?> = _commands.asStateFlow()
    private val _agentPresets = MutableStateFlow<AgentPresetListValue?>(null)
    val agentPresets: StateFlow<AgentPresetListValue?> = _agentPresets.asStateFlow()
    private val _permissionCatalog = MutableStateFlow<PermissionCatalog?>(null)

    /** A permission preset asked for and not yet reported back by the session. */
    internal val _pendingPermission = MutableStateFlow<String?>(null)
    val pendingPermission: StateFlow<String?> = _pendingPermission.asStateFlow()

    /** The open session's permission select, its options from the host's catalog when it has one. */
    val permissions: StateFlow<PermissionSelect?> =
        combine(ProjectionFlow(conversation, PERMISSIONS_PROJECTION, this, PermissionSelect.serializer()), _permissionCatalog) { select, catalog ->
            mergePermissions(select, catalog)
        }.stateIn(scope, SharingStarted.Eagerly, null)

    // ── $events ─────────────────────────────────────────────────────────────
    @Volatile
    internal var eventsClientId: String? = null
    private val _homeDirectory = MutableStateFlow<String?>(null)

    /** The host's home folder, as its `$events` stream reported it. */
    val homeDirectory: StateFlow<String?> = _homeDirectory.asStateFlow()
    internal val _pendingApprovals = MutableStateFlow<List<PendingApproval>>(emptyList())
    val pendingApproval: StateFlow<PendingApproval?> =
        _pendingApprovals.map { it.firstOrNull() }.stateIn(scope, SharingStarted.Eagerly, null)
    internal val _pendingQuestions = MutableStateFlow<List<PendingQuestions>>(emptyList())
    val pendingQuestions: StateFlow<PendingQuestions?> =
        _pendingQuestions.map { it.firstOrNull() }.stateIn(scope, SharingStarted.Eagerly, null)

    /** `eventId` → key of the question card it opened. */
    internal val questionCardKeys = HashMap<String, String>()
    val questionSessions = QuestionSessions()
    private val _hostEvents = MutableSharedFlow<Pair<String, List<JsonElement>>>(extraBufferCapacity = 64)

    /** What the host announces on `$events` (event name and arguments), e.g. `schedule/changed`. */
    val hostEvents: Flow<Pair<String, List<JsonElement>>> = _hostEvents.asSharedFlow()

    // ── Features and connection ─────────────────────────────────────────────
    internal val featureAvailability = FeatureAvailability()
    val automationAvailable: StateFlow<Boolean?> = featureAvailability[HarnessFeature.AUTOMATION]
    val pluginManagementAvailable: StateFlow<Boolean?> = featureAvailability[HarnessFeature.PLUGIN_MANAGEMENT]
    val pluginOperations = PluginOperations(this)

    /** The workspace panel of each session the UI opened one for. */
    val panels = com.cynoren.dshmobile.ui.screens.main.PanelStates()
    private val _connectionError = MutableStateFlow<String?>(null)

    /** Why a live stream of the open session failed, or that the connection is being dialled again; cleared when the host is connected again. */
    val connectionError: StateFlow<String?> = _connectionError.asStateFlow()
    private var streamsJob: Job? = null

    /** The active host's API client; throws while no host is connected. */
    val client: DshApiClient
        get() = apiForHost(activeHostKey) ?: throw IllegalStateException("not connected")

    init {
        // One collector, so a host's state is cleared before the observer probes and reloads it.
        scope.launch {
            val observer = SessionStoreConnectionObserver(Ref.ObjectRef<ConnectionUiState>().apply { element = ConnectionUiState() }, this@SessionStore)
            connectionState.collect { state ->
                onConnection(state)
                observer.emit(state)
            }
        }
        // The connection's own `$events` stream: ConnectionManager reads it and hands on every frame.
        scope.launch {
            connectionManager.events
                .mapNotNull { decodeOrNull(RemoteEventFrameSerializer, it) }
                .collect(SessionStoreEventCollector(this@SessionStore))
        }
        scope.launch { questionSessions.cards.collect(SessionStoreQuestionKindsCollector(this@SessionStore)) }
        scope.launch { permissions.collect(SessionStorePermissionSettlementCollector(this@SessionStore)) }
    }

    /** The API client of [host] while it is the connected host, else null. */
    fun apiForHost(host: String?): DshApiClient? =
        connectionManager.clients?.takeIf { host != null && host == activeHostKey && it.host.id == host }?.api

    /** The stream multiplexer of [host] while it is the connected host, else null. */
    fun muxForHost(host: String?): RemoteStreamMux? =
        connectionManager.clients?.takeIf { host != null && host == activeHostKey && it.host.id == host }?.mux

    fun retryConnection() {
        connectionManager.retry()
    }

    internal fun log(message: String, error: Throwable? = null) {
        Log.w(TAG, message, error)
    }

    internal fun setConnectionError(message: String?) {
        _connectionError.value = message
    }

    internal fun <T> decodeOrNull(deserializer: DeserializationStrategy<T>, value: JsonElement): T? =
        runCatching { decodeFromJsonElement(deserializer, value) }.getOrNull()

    /** The events of [records] as the fold reads them; epoch headers carry no event. */
    internal fun expandRecords(records: List<SessionHistoryRecord>): List<SessionEventEnvelope> =
        records.mapNotNull { record ->
            val event = (record as? SessionHistoryRecord.Event)?.event ?: return@mapNotNull null
            SessionEventEnvelope(
                seq = event.seq.toLong(),
                type = event.type,
                data = event.data,
                time = event.time,
                surfaceOp = event.surfaceOp,
                sourceEventSeqs = event.sourceEventSeqs.orEmpty().map { it.toLong() },
            )
        }

    /**
     * Runs a call to an optional [feature] and learns from its answer whether the host offers it;
     * only answers of the active host's client count.
     */
    suspend fun <T> featureCall(feature: HarnessFeature, client: DshApiClient, block: suspend () -> RpcResult<T>): RpcResult<T> {
        val result = block()
        if (client === apiForHost(activeHostKey)) featureAvailability.record(feature, result)
        return result
    }

    /** Asks the host which optional features it has, through one harmless call of each. */
    internal fun probeFeatures() {
        val api = apiForHost(activeHostKey) ?: return
        scope.launch { featureCall(HarnessFeature.PLUGIN_MANAGEMENT, api) { PluginBundlesProbe(api)() } }
        scope.launch { featureCall(HarnessFeature.AUTOMATION, api) { automationCatalogProbe(api) } }
    }

    /** Reloads what every session shares: the agent presets and the permission catalog. */
    internal fun triggerBaseline() {
        scope.launch { baselineRefreshAgentPresets() }
        scope.launch { baselineRefreshPermissionCatalog() }
    }

    // ── Connection lifecycle ────────────────────────────────────────────────

    private fun onConnection(state: ConnectionUiState) {
        val hostId = state.host?.id
        if (hostId != heldHostKey) {
            stopStreams()
            clearHostState()
            heldHostKey = hostId
        }
        if (state.phase == ConnectionPhase.CONNECTED) {
            if (streamsJob == null && hostId != null) startStreams(hostId)
        } else {
            stopStreams()
            // A connection that was up and is being dialled again shows as the reconnect banner.
            if (state.phase == ConnectionPhase.RECONNECTING && state.hasConnected) _connectionError.value = context.getString(R.string.common_reconnecting)
        }
    }

    private fun startStreams(hostId: String) {
        val mux = muxForHost(hostId) ?: return
        _connectionError.value = null
        streamsJob = scope.launch {
            launch { with(ControlStreamTask(mux, this@SessionStore)) { invoke() } }
            launch { with(WorkspaceStreamTask(mux, this@SessionStore)) { invoke() } }
            launch { refreshSessions() }
            // The session open before the drop, or else the one last open on this host.
            val reopen = _currentSessionId.value ?: hostsStore.lastSessions.first()[hostId]
            if (reopen != null) openSession(reopen)
        }
    }

    private fun stopStreams() {
        streamsJob?.cancel()
        streamsJob = null
        followJob?.cancel()
        followJob = null
        subagentJob?.cancel()
        subagentJob = null
        // Requests raised on the old `$events` connection can't be answered on a new one.
        synchronized(lock) { questionCardKeys.clear() }
        _pendingApprovals.value = emptyList()
        _pendingQuestions.value = emptyList()
    }

    private fun clearHostState() {
        synchronized(lock) {
            summaries = emptyList()
            modernQuestionKinds = emptyMap()
            projections.clear()
            followRecords.clear()
            emitSessionsLocked()
        }
        sessionJob?.cancel()
        _archivedSessionIds.value = emptySet()
        _pinnedSessionIds.value = null
        _workspaces.value = emptyList()
        _currentSessionId.value = null
        _conversation.value = null
        _subagentConversation.value = null
        _sessionQueues.value = emptyMap()
        _jobs.value = emptyMap()
        _jobControls.value = false
        _subagents.value = emptyList()
        _models.value = null
        _skills.value = emptyList()
        _commands.value = null
        _agentPresets.value = null
        _permissionCatalog.value = null
        _pendingPermission.value = null
        _contentSearchAvailable.value = true
        _homeDirectory.value = null
        _connectionError.value = null
    }

    // ── Session list ────────────────────────────────────────────────────────

    /** Publishes the rows of [summaries] with what waits on each; call with [lock] held. */
    internal fun emitSessionsLocked() {
        val approvals = _pendingApprovals.value.mapTo(HashSet()) { it.sessionId }
        val questions = _pendingQuestions.value.mapTo(HashSet()) { it.sessionId }
        _sessions.value = summaries.map { summary ->
            val kinds = modernQuestionKinds[summary.sessionId].orEmpty()
            val waiting = summary.pendingInteraction
                ?: (if (summary.sessionId in approvals) "approval" else null)
                ?: (if ("plan-review" in kinds) "plan-review" else null)
                ?: (if (kinds.isNotEmpty() || summary.sessionId in questions) "question" else null)
            SessionRow(
                sessionId = summary.sessionId,
                title = summary.title,
                running = summary.running,
                blank = summary.metadata.blank,
                parentSessionId = summary.parentSessionId,
                origin = summary.origin,
                cwd = summary.cwd,
                agentPreset = summary.agentPreset,
                updatedAt = summary.updatedAt,
                pendingInteraction = waiting,
                formatStatus = summary.formatStatus,
            )
        }
    }

    private fun editSummaries(edit: (List<SessionSummary>) -> List<SessionSummary>) {
        synchronized(lock) {
            summaries = edit(summaries)
            emitSessionsLocked()
        }
    }

    private fun upsertSummary(summary: SessionSummary) = editSummaries { list ->
        if (list.any { it.sessionId == summary.sessionId }) list.map { if (it.sessionId == summary.sessionId) summary else it }
        else list + summary
    }

    /** Reloads the host's session list. */
    suspend fun refreshSessions() {
        val host = activeHostKey
        val api = apiForHost(host) ?: return
        when (val result = api.call("session/list", requestOf(SessionListRequest.serializer(), SessionListRequest()), SessionListValue.serializer())) {
            is RpcResult.Ok -> if (host == activeHostKey) editSummaries { result.value.items }
            is RpcResult.Err -> log("session/list: ${result.error.code} ${result.error.message}")
        }
    }

    /**
     * Searches the message content of the host's sessions; null when the host can't (then
     * [contentSearchAvailable] turns false) or the search failed.
     */
    suspend fun searchSessions(query: String): SessionSearchValue? {
        val api = apiForHost(activeHostKey) ?: return null
        return when (val result = api.call("session/search", requestOf(SessionSearchRequest.serializer(), SessionSearchRequest(query)), SessionSearchValue.serializer())) {
            is RpcResult.Ok -> result.value
            is RpcResult.Err -> {
                if (result.error.code == CAPABILITY_UNAVAILABLE) _contentSearchAvailable.value = false
                null
            }
        }
    }

    /** Starts a session, in [workspaceId] when given, and opens it; its id, or null on failure. */
    suspend fun createSession(workspaceId: String? = null): String? {
        val api = apiForHost(activeHostKey) ?: return null
        return when (val result = api.sessionCreate(SessionCreateRequest(workspaceId))) {
            is RpcResult.Ok -> {
                upsertSummary(result.value)
                openSession(result.value.sessionId)
                result.value.sessionId
            }
            is RpcResult.Err -> {
                log("session/create: ${result.error.code} ${result.error.message}")
                null
            }
        }
    }

    suspend fun renameSession(sessionId: String, title: String): Boolean {
        val api = apiForHost(activeHostKey) ?: return false
        return when (val result = api.call("session/rename", requestOf(SessionRenameRequest.serializer(), SessionRenameRequest(sessionId, title)), SessionRenameValue.serializer())) {
            is RpcResult.Ok -> {
                editSummaries { list -> list.map { if (it.sessionId == sessionId) it.copy(title = result.value.title) else it } }
                true
            }
            is RpcResult.Err -> false
        }
    }

    /** Forks [sessionId], at event [seq] when given, and opens the fork; its id, or null on failure. */
    suspend fun forkSession(sessionId: String, seq: Long? = null): String? {
        val api = apiForHost(activeHostKey) ?: return null
        val request = SessionForkRequest(sessionId, atSeq = seq?.toInt())
        return when (val result = api.call("session/fork", requestOf(SessionForkRequest.serializer(), request), SessionForkValue.serializer())) {
            is RpcResult.Ok -> {
                refreshSessions()
                openSession(result.value.sessionId)
                result.value.sessionId
            }
            is RpcResult.Err -> {
                log("session/fork: ${result.error.code} ${result.error.message}")
                null
            }
        }
    }

    suspend fun setPinned(sessionId: String, pinned: Boolean): Boolean {
        val api = apiForHost(activeHostKey) ?: return false
        val params = requestOf {
            put("sessionId", sessionId)
            put("pinned", pinned)
        }
        return when (val result = api.call("workspace/pinSession", params, WorkspacePinValue.serializer())) {
            is RpcResult.Ok -> {
                _pinnedSessionIds.value = result.value.pinnedSessionIds
                true
            }
            is RpcResult.Err -> false
        }
    }

    /**
     * Archives [sessionId]. While it still runs work the host refuses, and the answer is
     * [ArchiveOutcome.Busy]; with [force] that work is stopped and the session archived anyway.
     */
    suspend fun archiveSession(sessionId: String, force: Boolean = false): ArchiveOutcome {
        val api = apiForHost(activeHostKey) ?: return ArchiveOutcome.Failed(null)
        val request = WorkspaceArchiveSessionRequest(sessionId, stopActivity = if (force) true else null)
        return when (val result = api.call("workspace/archiveSession", requestOf(WorkspaceArchiveSessionRequest.serializer(), request), WorkspaceArchiveSessionValue.serializer())) {
            is RpcResult.Ok -> {
                _archivedSessionIds.value = result.value.archivedSessionIds.toSet()
                ArchiveOutcome.Archived
            }
            is RpcResult.Err -> {
                val busy = if (result.error.code == SESSION_ACTIVE) decodeOrNull(WorkspaceSessionActiveDetails.serializer(), result.error.details) else null
                if (busy != null) ArchiveOutcome.Busy(sessionId, busy.activity) else ArchiveOutcome.Failed(result.error.message)
            }
        }
    }

    /** Restores an archived session; false when the host refused. */
    suspend fun unarchiveSession(sessionId: String): Boolean {
        val api = apiForHost(activeHostKey) ?: return false
        val request = WorkspaceUnarchiveSessionRequest(sessionId)
        return when (val result = api.call("workspace/unarchiveSession", requestOf(WorkspaceUnarchiveSessionRequest.serializer(), request), WorkspaceArchiveValue.serializer())) {
            is RpcResult.Ok -> {
                _archivedSessionIds.value = result.value.archivedSessionIds.toSet()
                true
            }
            is RpcResult.Err -> false
        }
    }

    // ── Workspaces ──────────────────────────────────────────────────────────

    suspend fun createWorkspace(path: String): WorkspaceRow? {
        val api = apiForHost(activeHostKey) ?: return null
        return when (val result = api.call("workspace/create", requestOf(WorkspaceCreateRequest.serializer(), WorkspaceCreateRequest(path)), WorkspaceCreateValue.serializer())) {
            is RpcResult.Ok -> result.value.workspace.toRow().also(::upsertWorkspace)
            is RpcResult.Err -> {
                log("workspace/create: ${result.error.code} ${result.error.message}")
                null
            }
        }
    }

    suspend fun renameWorkspace(workspaceId: String, title: String): Boolean {
        val api = apiForHost(activeHostKey) ?: return false
        val request = WorkspaceRenameRequest(workspaceId, title)
        return when (val result = api.call("workspace/rename", requestOf(WorkspaceRenameRequest.serializer(), request), WorkspaceRenameValue.serializer())) {
            is RpcResult.Ok -> {
                upsertWorkspace(result.value.workspace.toRow())
                true
            }
            is RpcResult.Err -> false
        }
    }

    suspend fun deleteWorkspace(workspaceId: String): Boolean {
        val api = apiForHost(activeHostKey) ?: return false
        val request = WorkspaceDeleteRequest(workspaceId)
        return when (val result = api.call("workspace/delete", requestOf(WorkspaceDeleteRequest.serializer(), request), WorkspaceDeleteValue.serializer())) {
            is RpcResult.Ok -> {
                if (result.value.deleted) _workspaces.update { list -> list.filterNot { it.workspaceId == workspaceId } }
                result.value.deleted
            }
            is RpcResult.Err -> false
        }
    }

    private fun upsertWorkspace(row: WorkspaceRow) {
        _workspaces.update { list ->
            if (list.any { it.workspaceId == row.workspaceId }) list.map { if (it.workspaceId == row.workspaceId) row else it }
            else list + row
        }
        // A workspace naming a session the list lacks means the list is behind.
        val known = synchronized(lock) { summaries.mapTo(HashSet()) { it.sessionId } }
        if (row.sessionIds.any { it !in known }) scope.launch { refreshSessions() }
    }

    /** Merges one `workspace/follow` frame. */
    internal fun handleWorkspaceFrame(frame: WorkspaceFollowFrame) {
        when (frame) {
            is WorkspaceFollowFrame.Baseline -> {
                val byId = frame.workspaces.associateBy { it.workspaceId }
                val ordered = frame.workspaceIds.mapNotNull { byId[it] } + frame.workspaces.filter { it.workspaceId !in frame.workspaceIds }
                _workspaces.value = ordered.map { it.toRow() }
                _archivedSessionIds.value = frame.archivedSessionIds.toSet()
                _pinnedSessionIds.value = frame.pinnedSessionIds
                val known = synchronized(lock) { summaries.mapTo(HashSet()) { it.sessionId } }
                if (frame.workspaces.any { ws -> ws.sessionIds.any { it !in known } }) scope.launch { refreshSessions() }
            }
            is WorkspaceFollowFrame.Archived -> _archivedSessionIds.value = frame.archivedSessionIds.toSet()
            is WorkspaceFollowFrame.Pinned -> _pinnedSessionIds.value = frame.pinnedSessionIds
            is WorkspaceFollowFrame.Order -> _workspaces.update { list ->
                val byId = list.associateBy { it.workspaceId }
                frame.workspaceIds.mapNotNull { byId[it] } + list.filter { it.workspaceId !in frame.workspaceIds }
            }
            is WorkspaceFollowFrame.Remove -> _workspaces.update { list -> list.filterNot { it.workspaceId == frame.workspaceId } }
            is WorkspaceFollowFrame.Upsert -> {
                upsertWorkspace(frame.workspace.toRow())
                // A workspace changes when its sessions do (a title, a turn, a new one): reload them.
                scope.launch { refreshSessions() }
            }
            is WorkspaceFollowFrame.Unknown -> Unit
        }
    }

    // ── session/control ─────────────────────────────────────────────────────

    /** Merges one `session/control` frame: queues, projections and jobs of every session. */
    internal fun handleControlFrame(frame: SessionControlFrame) {
        when (frame) {
            is SessionControlFrame.Baseline -> {
                _sessionQueues.value = frame.value.queues.mapValues { (_, items) -> items.map { it.toQueueItem() } }
                _jobs.value = frame.value.jobs
                synchronized(lock) {
                    projections.clear()
                    frame.value.projections.forEach { (sessionId, values) -> projections[sessionId] = values }
                }
                frame.value.projections.forEach { (sessionId, values) -> values.forEach { (key, value) -> applyProjection(sessionId, key, value) } }
            }
            is SessionControlFrame.Queue -> _sessionQueues.update { it + (frame.sessionId to frame.items.map { item -> item.toQueueItem() }) }
            is SessionControlFrame.Projection -> {
                synchronized(lock) { projections[frame.sessionId] = projections[frame.sessionId].orEmpty() + (frame.key to frame.value) }
                applyProjection(frame.sessionId, frame.key, frame.value)
            }
            is SessionControlFrame.Jobs -> applyJobs(frame.sessionId, frame.jobs)
            is SessionControlFrame.Unknown -> Unit
        }
        _currentSessionId.value?.let { refreshConversation(it) }
    }

    /** Acts on the projections the store itself reads. */
    private fun applyProjection(sessionId: String, key: String, value: JsonElement) {
        when (key) {
            INBOX_PROJECTION -> decodeOrNull(ListSerializer(QueuedInboxItem.serializer()), value)?.let { items ->
                _sessionQueues.update { it + (sessionId to items.map { item -> item.toQueueItem() }) }
            }
            AGENT_PRESET_PROJECTION -> {
                val preset = (value as? JsonPrimitive)?.contentOrNull ?: ((value as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull
                editSummaries { list -> list.map { if (it.sessionId == sessionId) it.copy(agentPreset = preset) else it } }
            }
            SUBAGENT_CATALOG_PROJECTION -> if (sessionId == _currentSessionId.value) {
                decodeOrNull(SubagentCatalog.serializer(), value)?.let { _subagents.value = it.entries }
            }
        }
    }

    /** Replaces [sessionId]'s jobs. */
    internal fun applyJobs(sessionId: String, rows: List<JobView>) {
        _jobs.update { it + (sessionId to rows) }
    }

    // ── The open session and session/follow ─────────────────────────────────

    /** Opens [sessionId]: follows its log and loads what its screen needs. */
    suspend fun openSession(sessionId: String) {
        val host = activeHostKey ?: return
        val mux = muxForHost(host) ?: return
        // The open session is already followed.
        if (sessionId == _currentSessionId.value && followJob?.isActive == true) return
        followJob?.cancel()
        sessionJob?.cancel()
        synchronized(lock) {
            followRecords.clear()
            followHasMore = false
            followCursor = 0
            live.seed(null)
        }
        _currentSessionId.value = sessionId
        _conversation.value = ConversationSnapshot(sessionId)
        _subagents.value = emptyList()
        _models.value = null
        _skills.value = emptyList()
        val request = SessionFollowRequest(SessionAddress.Session(sessionId = sessionId), maxMessages = FOLLOW_PAGE, assistantStream = true)
        val args = buildJsonObject { put("request", encodeToJsonElement(SessionFollowRequest.serializer(), request)) }
        followJob = scope.launch { with(FollowStreamTask(mux, args, this@SessionStore, sessionId)) { invoke() } }
        // One job over all of the session's loads, so opening another session cancels them together.
        sessionJob = scope.launch { openSessionBlock(this@SessionStore, sessionId) }
    }

    /** Remembers [sessionId] as the one to reopen on this host. */
    internal suspend fun rememberLastSession(sessionId: String) {
        activeHostKey?.let { hostsStore.setLastSessionId(it, sessionId) }
    }

    internal fun applyFollowSnapshot(sessionId: String, frame: SessionFollowFrame.Snapshot) {
        if (sessionId != _currentSessionId.value) return
        synchronized(lock) {
            followRecords.clear()
            followRecords.addAll(expandRecords(frame.records).sortedWith(SessionStoreFollowSeqComparator()))
            followHasMore = frame.hasMore
            followCursor = frame.cursor
            live.seed(frame.assistantStream)
            if (frame.projections.isNotEmpty()) projections[sessionId] = projections[sessionId].orEmpty() + frame.projections
        }
        frame.projections.forEach { (key, value) -> applyProjection(sessionId, key, value) }
        refreshConversation(sessionId)
    }

    internal fun applyFollowEntry(sessionId: String, record: SessionHistoryRecord) {
        if (sessionId != _currentSessionId.value) return
        synchronized(lock) {
            for (envelope in expandRecords(listOf(record))) {
                // An entry already held is not stored twice, but still tells the live state.
                if (followRecords.none { it.seq == envelope.seq }) {
                    followRecords.add(envelope)
                    followRecords.sortWith(SessionStoreAppendSeqComparator())
                }
                val data = envelope.data as? JsonObject
                live.acceptDurable(
                    envelope.type,
                    (data?.get("turn") as? JsonPrimitive)?.intOrNull,
                    (data?.get("step") as? JsonPrimitive)?.intOrNull,
                    envelope.seq,
                    envelope.surfaceOp,
                )
            }
        }
        refreshConversation(sessionId)
    }

    internal fun applyAssistantFrame(sessionId: String, frame: SessionFollowFrame.AssistantStream) {
        if (sessionId != _currentSessionId.value) return
        synchronized(lock) { live.accept(frame.frame) }
        refreshConversation(sessionId)
    }

    /** Refolds the open session's conversation with its control state. */
    private fun refreshConversation(sessionId: String) {
        if (sessionId != _currentSessionId.value) return
        // Published under the lock, so a fold of fewer records can't land after a newer one.
        val snapshot = synchronized(lock) {
            EventFold(sessionId).fold(followRecords.toList(), live.transientEnvelopes()).copy(
                hasMore = followHasMore,
                projections = projections[sessionId].orEmpty(),
                queue = _sessionQueues.value[sessionId].orEmpty(),
            ).also { _conversation.value = it }
        }
        // The open session's own log is the freshest word on whether it runs or is still blank.
        synchronized(lock) {
            val summary = summaries.firstOrNull { it.sessionId == sessionId } ?: return
            // A prompt ends blankness for good; a window of the log without one doesn't bring it back.
            val blank = summary.metadata.blank && snapshot.blank
            if (summary.running != snapshot.running || summary.metadata.blank != blank) {
                summaries = summaries.map {
                    if (it.sessionId == sessionId) it.copy(running = snapshot.running, metadata = it.metadata.copy(blank = blank)) else it
                }
                emitSessionsLocked()
            }
        }
    }

    /** Loads the page of the open session's history before the oldest event held. */
    suspend fun loadOlder() {
        val sessionId = _currentSessionId.value ?: return
        val api = apiForHost(activeHostKey) ?: return
        olderMutex.withLock {
            val (oldest, cursor) = synchronized(lock) { followRecords.firstOrNull()?.seq to followCursor }
            if (oldest == null || !followHasMore) return
            val request = SessionPageRequest(SessionAddress.Session(sessionId = sessionId), throughSeq = cursor, beforeSeq = oldest.toInt(), maxMessages = OLDER_PAGE)
            val page = when (val result = api.call("session/page", requestOf(SessionPageRequest.serializer(), request), SessionPage.serializer())) {
                is RpcResult.Ok -> result.value
                is RpcResult.Err -> throw ApiException(result.error)
            }
            if (sessionId != _currentSessionId.value) return
            synchronized(lock) {
                val held = followRecords.mapTo(HashSet()) { it.seq }
                val fresh = expandRecords(page.records).filter { it.seq !in held }
                followRecords.addAll(fresh)
                followRecords.sortWith(SessionStoreLoadOlderSeqComparator())
                followHasMore = nextHasMore(fresh.size, page.hasMore, page.records.size > OLDER_PAGE)
            }
            refreshConversation(sessionId)
        }
    }

    /** Follows the child session [childId] of the open session into [subagentConversation]. */
    fun openSubagentTranscript(childId: String) {
        val host = activeHostKey ?: return
        val parent = _currentSessionId.value ?: return
        val mux = muxForHost(host) ?: return
        val mode = when (_subagents.value.firstOrNull { subagentIdOf(it) == childId }) {
            is SubagentListEntry.ChildContinuable -> "continuable"
            is SubagentListEntry.ChildExternal -> "external"
            else -> "one-shot"
        }
        subagentJob?.cancel()
        _subagentConversation.value = ConversationSnapshot(childId)
        val request = SessionFollowRequest(SessionAddress.Subagent(parentSessionId = parent, childSessionId = childId, mode = mode), assistantStream = true)
        subagentJob = scope.launch { followSubagentTranscript(mux, this@SessionStore, request, host, parent, childId) }
    }

    /** Stops following the child session. */
    fun releaseSubagentTranscript() {
        subagentJob?.cancel()
        subagentJob = null
        _subagentConversation.value = null
    }

    // ── What an open session loads ──────────────────────────────────────────

    internal suspend fun loadModels(sessionId: String) {
        val api = apiForHost(activeHostKey) ?: return
        val catalog = when (val result = api.call("model/catalog", requestOf { put("sessionId", sessionId) }, ModelCatalog.serializer())) {
            is RpcResult.Ok -> result.value
            is RpcResult.Err -> null
        }
        val selection = synchronized(lock) { projections[sessionId]?.get(MODEL_SELECTION_PROJECTION) }
            ?.let { decodeOrNull(ModelSelectionProjection.serializer(), it) }
        if (sessionId == _currentSessionId.value) _models.value = modelsValueOf(catalog, selection)
    }

    internal suspend fun loadSkills(sessionId: String) {
        val api = apiForHost(activeHostKey) ?: return
        val result = api.call("skill/list", requestOf(SkillListRequest.serializer(), SkillListRequest(sessionId)), SkillListValue.serializer())
        if (result is RpcResult.Ok && sessionId == _currentSessionId.value) _skills.value = result.value.skills
    }

    internal suspend fun refreshSubagents() {
        val sessionId = _currentSessionId.value ?: return
        val api = apiForHost(activeHostKey) ?: return
        val result = api.call("subagent/list", requestOf(SubagentListRequest.serializer(), SubagentListRequest(sessionId)), SubagentCatalog.serializer())
        if (result is RpcResult.Ok && sessionId == _currentSessionId.value) _subagents.value = result.value.entries
    }

    internal suspend fun refreshCommands() {
        val sessionId = _currentSessionId.value ?: return
        val api = apiForHost(activeHostKey) ?: return
        val result = api.call("command/list", requestOf { put("sessionId", sessionId) }, ListSerializer(CommandDescriptor.serializer()))
        _commands.value = when (result) {
            is RpcResult.Ok -> result.value
            is RpcResult.Err -> if (result.error.code == CAPABILITY_UNAVAILABLE) null else _commands.value
        }
    }

    suspend fun refreshAgentPresets() {
        val api = apiForHost(activeHostKey) ?: return
        val result = api.call("agentPreset/list", JsonObject(emptyMap()), AgentPresetListValue.serializer())
        if (result is RpcResult.Ok) _agentPresets.value = result.value
    }

    internal suspend fun refreshPermissionCatalog() {
        val api = apiForHost(activeHostKey) ?: return
        val result = api.call("permission/catalog", JsonObject(emptyMap()), PermissionCatalog.serializer())
        if (result is RpcResult.Ok) _permissionCatalog.value = result.value
    }

    // ── $events ─────────────────────────────────────────────────────────────

    /** Merges one `$events` frame: requests for the user, their withdrawal, and host events. */
    internal suspend fun handleEventFrame(frame: RemoteEventFrame) {
        when (frame) {
            is RemoteEventFrame.Ready -> {
                eventsClientId = frame.clientId
                _homeDirectory.value = frame.host.home
            }
            is RemoteEventFrame.Waterfall -> when (frame.event) {
                APPROVAL_REQUEST_EVENT -> decodeOrNull(ApprovalRequestEvent.serializer(), frame.request)?.let { request ->
                    _pendingApprovals.update { it + PendingApproval(frame.agentId, frame.eventId, request) }
                }
                QUESTIONS_REQUEST_EVENT -> decodeOrNull(AskUserQuestionRequestEvent.serializer(), frame.request)?.let { request ->
                    val wait = request.wait
                    if (wait != null && wait.timed) {
                        val card = QuestionCardState(frame.agentId, wait.callId, request.questions)
                        synchronized(lock) { questionCardKeys[frame.eventId] = card.key }
                        questionSessions.open(card)
                    } else {
                        _pendingQuestions.update { it + PendingQuestions(frame.agentId, frame.eventId, request.questions) }
                    }
                }
                else -> log("unhandled \$events request ${frame.event}")
            }
            is RemoteEventFrame.Cancel -> {
                _pendingApprovals.update { list -> list.filterNot { it.rpcId == frame.eventId } }
                _pendingQuestions.update { list -> list.filterNot { it.rpcId == frame.eventId } }
                synchronized(lock) { questionCardKeys.remove(frame.eventId) }?.let(questionSessions::close)
            }
            is RemoteEventFrame.Emit -> _hostEvents.emit(frame.event to frame.args)
            is RemoteEventFrame.Unknown -> Unit
        }
        synchronized(lock) { emitSessionsLocked() }
    }

    private companion object {
        const val TAG = "SessionStore"
    }
}

/** A queued inbox item as the conversation shows it. */
private fun QueuedInboxItem.toQueueItem(): QueueItem = QueueItem(id, placement, previewText, content)

/** The child session a subagent entry names, or null for an entry of an unknown kind. */
internal fun subagentIdOf(entry: SubagentListEntry): String? = when (entry) {
    is SubagentListEntry.ChildOneShot -> entry.childSessionId
    is SubagentListEntry.ChildContinuable -> entry.childSessionId
    is SubagentListEntry.ChildExternal -> entry.childSessionId
    else -> null
}
