/*
 * Stand-in for the coding-agent harness, NOT part of the app: its in-memory state (sessions with
 * their event logs, workspaces, archived and pinned sessions, queues, projections, pending
 * approvals and questions, uploads) and the RPC methods and stream endpoints over it. Every answer
 * is computed from the requests and this state; StubAgent runs the turns, WorkspaceFiles serves the
 * folder, HostExtras the rest of the host's catalogues.
 */
package com.cynoren.dshmobile.stubs

import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StubWorkspace(val id: String, val folder: File, var title: String) {
    val sessionIds = ArrayList<String>()
    var updatedAt: Long = System.currentTimeMillis()
}

class StubSession(val id: String, var workspaceId: String?, val cwd: File) {
    var title: String? = null
    var updatedAt: Long = System.currentTimeMillis()
    var lastPromptAt: Long? = null
    var parentSessionId: String? = null
    var agentPreset: String = "default"
    val events = ArrayList<JsonObject>()
    var running = false
    /** What the session waits for from the user: "approval", "question" or null. */
    var pendingInteraction: String? = null
    /** The inbox: QueuedInboxItem objects, placement "queued" or "steering". */
    val inbox = ArrayList<JsonObject>()
    val projections = LinkedHashMap<String, JsonElement>()
    val followers = CopyOnWriteArrayList<Follower>()
    var streamRevision = 0
    var attempt: LiveAttempt? = null
    var turns = 0
    var turn: TurnHandle? = null
    /** For each reply, the milliseconds from its start to its first chunk. */
    val ttfts = ArrayList<Long>()
    val jobs = LinkedHashMap<String, StubJob>()
    /** messageId -> MessageFeedbackItem. */
    val feedback = LinkedHashMap<String, JsonObject>()

    val lastSeq: Int get() = events.lastOrNull()?.int("seq") ?: 0
}

class Follower(val sink: StreamSink, val assistantStream: Boolean)

/** The assistant message being streamed: its frames so far, for a snapshot taken meanwhile. */
class LiveAttempt(val attemptId: String, val startedAfterSeq: Int, val turn: Int, val step: Int) {
    val chunks = ArrayList<JsonElement>()
}

/** An upload: its bytes under its receipt. */
class StubUpload(val receiptId: String, val attachmentId: String, val sessionId: String, val name: String, val bytes: ByteArray)

/** A question or approval raised on `$events`, waiting for a client's answer. */
class PendingRequest(val eventId: String, val sessionId: String, val event: String, val request: JsonObject) {
    val answer = CompletableFuture<JsonElement>()
    /** The tool call a timed question belongs to, when timed. */
    val callId: String? = request.objOrNull("wait")?.takeIf { it.bool("timed") == true }?.str("callId")
    /** When a timed question's wait ends; held once the user asked for more time. */
    @Volatile var deadline = 0L
    @Volatile var held = false
    /** Set once the wait ended unanswered; a later answer goes to [late]. */
    @Volatile var late: ((JsonElement) -> Unit)? = null
}

class HarnessState(val root: File, val home: String) {
    val lock = Any()
    private val counter = AtomicLong()
    private val run = UUID.randomUUID().toString().take(8)

    val sessions = LinkedHashMap<String, StubSession>()
    val workspaces = LinkedHashMap<String, StubWorkspace>()
    private val workspaceOrder = ArrayList<String>()
    private val archived = LinkedHashSet<String>()
    private val pinned = ArrayList<String>()
    private val controlSinks = CopyOnWriteArrayList<StreamSink>()
    private val workspaceSinks = CopyOnWriteArrayList<StreamSink>()
    private val eventClients = ConcurrentHashMap<String, StreamSink>()
    private val pending = ConcurrentHashMap<String, PendingRequest>()
    val uploads = ConcurrentHashMap<String, StubUpload>()

    val agent = StubAgent(this)
    val files = WorkspaceFiles(this)
    val extras = HostExtras(this)
    val panels = StubPanels(this)

    init {
        addWorkspace(root, root.name.ifEmpty { root.path })
    }

    /** An id unique to this run of the harness. */
    fun newId(prefix: String): String = "$prefix-$run-${counter.incrementAndGet()}"

    fun close() {
        agent.close()
        files.close()
        extras.close()
        panels.close()
    }

    // ── RPC methods and stream endpoints ────────────────────────────────────

    val methods: Map<String, (JsonObject) -> JsonElement> by lazy {
        mapOf<String, (JsonObject) -> JsonElement>(
            "host/describe" to { _ -> obj("home" to home) },
            "session/list" to { _ -> obj("items" to locked { sessions.values.sortedByDescending { it.updatedAt }.map(::summaryOf) }) },
            "session/search" to ::search,
            "session/create" to { p -> locked { summaryOf(newSession(p.objOrNull("request")?.str("workspaceId"))) } },
            "session/rename" to ::rename,
            "session/fork" to ::fork,
            "session/page" to ::page,
            "session/prompt" to { p ->
                val r = p.request()
                agent.prompt(session(r.need("sessionId")), r.str("requestId"), r.str("mode"), r.list("content"))
            },
            "session/cancel" to { p -> obj("accepted" to agent.cancel(session(p.request().need("sessionId")))) },
            "session/updateQueue" to ::updateQueue,
            "workspace/pinSession" to ::pin,
            "workspace/archiveSession" to ::archive,
            "workspace/unarchiveSession" to ::unarchive,
            "workspace/create" to ::createWorkspace,
            "workspace/rename" to ::renameWorkspace,
            "workspace/delete" to ::deleteWorkspace,
        ) + files.methods + extras.methods + agent.methods + StubFeatureCalls(this).methods + panels.methods
    }

    val binaryMethods: Map<String, (JsonObject) -> BinaryValue> get() = files.binaryMethods

    val streams: Map<String, (JsonObject, StreamSink) -> StreamHandle> by lazy {
        mapOf<String, (JsonObject, StreamSink) -> StreamHandle>(
            "\$events" to ::openEvents,
            "session/control" to ::openControl,
            "workspace/follow" to ::openWorkspaces,
            "session/follow" to ::openFollow,
            "\$events/result" to ::openEventResult,
            "question/wait" to ::openQuestionWait,
        ) + files.streams + panels.streams
    }

    inline fun <T> locked(block: () -> T): T = synchronized(lock) { block() }

    fun session(id: String): StubSession =
        locked { sessions[id] } ?: throw RpcFailure("session/not-found", "no session $id")

    // ── Sessions ────────────────────────────────────────────────────────────

    fun summaryOf(s: StubSession): JsonObject = obj(
        "sessionId" to s.id,
        "title" to s.title,
        "running" to s.running,
        "parentSessionId" to s.parentSessionId,
        "origin" to if (s.parentSessionId != null) "subagent" else null,
        "cwd" to s.cwd.path,
        "agentPreset" to s.agentPreset,
        "updatedAt" to s.updatedAt,
        "pendingInteraction" to s.pendingInteraction,
        "metadata" to obj("blank" to s.events.none { it.str("type") == "user/message" }, "lastPromptAt" to s.lastPromptAt),
    )

    /** A new session in [workspaceId] (else [parent]'s workspace, else the first one). */
    fun newSession(workspaceId: String?, parent: StubSession? = null): StubSession = locked {
        val workspace = if (workspaceId != null) {
            workspaces[workspaceId] ?: throw RpcFailure("workspace/not-found", "no workspace $workspaceId")
        } else {
            parent?.workspaceId?.let(workspaces::get) ?: workspaces[workspaceOrder.first()]
        }
        val s = StubSession(newId("session"), workspace?.id, workspace?.folder ?: parent?.cwd ?: root)
        s.parentSessionId = parent?.id
        s.projections["permissions"] = extras.permissionsOf("ask")
        sessions[s.id] = s
        workspace?.let {
            it.sessionIds.add(0, s.id)
            it.updatedAt = s.updatedAt
            broadcastWorkspace(obj("type" to "upsert", "workspace" to viewOf(it)))
        }
        s
    }

    private fun search(payload: JsonObject): JsonElement {
        val query = payload.request().need("query").trim()
        val items = locked {
            sessions.values.sortedByDescending { it.updatedAt }.mapNotNull { s ->
                val texts = listOfNotNull(s.title) + s.events.mapNotNull { textOfEvent(it) }
                val hit = texts.firstOrNull { it.contains(query, ignoreCase = true) } ?: return@mapNotNull null
                val at = hit.indexOf(query, ignoreCase = true)
                obj("sessionId" to s.id, "snippet" to hit.substring((at - 40).coerceAtLeast(0), (at + query.length + 40).coerceAtMost(hit.length)))
            }
        }
        return obj("items" to items, "hasMore" to false)
    }

    private fun rename(payload: JsonObject): JsonElement {
        val r = payload.request()
        val title = r.need("title").trim().ifEmpty { throw RpcFailure(ARGUMENTS_INVALID, "empty title") }
        val s = session(r.need("sessionId"))
        return locked { obj("title" to title, "seq" to retitle(s, title)) }
    }

    /** Titles [s]: a `session/title` event, and its workspace upserted so that clients reload their list; its seq. Call with [lock] held. */
    fun retitle(s: StubSession, title: String): Int {
        s.title = title
        val seq = append(s, "session/title", obj("title" to title))
        s.workspaceId?.let(workspaces::get)?.let { broadcastWorkspace(obj("type" to "upsert", "workspace" to viewOf(it))) }
        return seq
    }

    private fun fork(payload: JsonObject): JsonElement {
        val r = payload.request()
        val source = session(r.need("sessionId"))
        val atSeq = r.int("atSeq")
        return locked {
            val fork = newSession(source.workspaceId)
            fork.title = "Fork of ${source.title ?: source.id}"
            source.events.filter { atSeq == null || (it.int("seq") ?: 0) <= atSeq }.forEach { fork.events += it }
            fork.projections.putAll(source.projections)
            fork.turns = source.turns
            obj("sessionId" to fork.id)
        }
    }

    /** The history before [beforeSeq] up to [throughSeq], holding at most [maxMessages] messages. */
    private fun page(payload: JsonObject): JsonElement {
        val r = payload.request()
        val s = addressed(r.objOrNull("address"))
        val through = r.int("throughSeq") ?: throw RpcFailure(ARGUMENTS_INVALID, "\"throughSeq\" is required")
        val before = r.int("beforeSeq") ?: Int.MAX_VALUE
        return locked {
            val events = s.events.filter { (it.int("seq") ?: 0) <= through && (it.int("seq") ?: 0) < before }
            val (tail, more) = tailOf(events, r.int("maxMessages"))
            obj("records" to tail.map(::recordOf), "hasMore" to more)
        }
    }

    /** The session an address names: a session, or a subagent's child session. */
    fun addressed(address: JsonObject?): StubSession = when (address?.str("kind")) {
        "session" -> session(address.need("sessionId"))
        "subagent" -> session(address.need("childSessionId")).also {
            if (it.parentSessionId != address.need("parentSessionId")) throw RpcFailure("subagent/not-found", "not a child of that session")
        }
        else -> throw RpcFailure(ARGUMENTS_INVALID, "unknown address")
    }

    /** The newest events holding at most [maxMessages] user and assistant messages, and whether older ones remain. */
    private fun tailOf(events: List<JsonObject>, maxMessages: Int?): Pair<List<JsonObject>, Boolean> {
        if (maxMessages == null) return events to false
        var messages = 0
        var start = events.size
        while (start > 0) {
            val type = events[start - 1].str("type")
            if (type == "user/message" || type == "assistant/message") {
                if (messages == maxMessages) break
                messages++
            }
            start--
        }
        return events.subList(start, events.size).toList() to (start > 0)
    }

    private fun updateQueue(payload: JsonObject): JsonElement {
        val r = payload.request()
        val s = session(r.need("sessionId"))
        val itemId = r.need("itemId")
        val action = r.objOrNull("action") ?: throw RpcFailure(ARGUMENTS_INVALID, "\"action\" is required")
        return locked {
            val index = s.inbox.indexOfFirst { it.str("id") == itemId }
            if (index < 0) return@locked obj("accepted" to false)
            val item = s.inbox[index]
            when (action.str("kind")) {
                "remove" -> s.inbox.removeAt(index)
                "steer" -> s.inbox[index] = JsonObject(item + ("placement" to JsonPrimitive("steering")))
                "edit" -> {
                    val text = action.need("text")
                    s.inbox[index] = JsonObject(
                        item + mapOf("previewText" to JsonPrimitive(text), "content" to json(listOf(obj("type" to "text", "text" to text)))),
                    )
                }
                else -> throw RpcFailure(ARGUMENTS_INVALID, "unknown queue action")
            }
            broadcastQueue(s)
            obj("accepted" to true)
        }
    }

    // ── Workspaces, archive, pins ───────────────────────────────────────────

    fun viewOf(w: StubWorkspace): JsonObject = obj(
        "workspaceId" to w.id,
        "path" to w.folder.path,
        "title" to w.title,
        "sessionIds" to w.sessionIds.toList(),
        "updatedAt" to Instant.ofEpochMilli(w.updatedAt).toString(),
    )

    private fun addWorkspace(folder: File, title: String): StubWorkspace {
        val w = StubWorkspace(newId("workspace"), folder, title)
        workspaces[w.id] = w
        workspaceOrder += w.id
        return w
    }

    private fun createWorkspace(payload: JsonObject): JsonElement {
        val path = payload.request().need("path").trim()
        val folder = (if (path.startsWith("~/")) File(home, path.drop(2)) else File(path).takeIf { it.isAbsolute } ?: File(home, path)).canonicalFile
        if (!folder.isDirectory) throw RpcFailure("workspace/not-a-directory", "$folder is not a folder")
        return locked {
            val existing = workspaces.values.firstOrNull { it.folder == folder }
            val w = existing ?: addWorkspace(folder, folder.name.ifEmpty { folder.path })
            if (existing == null) {
                broadcastWorkspace(obj("type" to "upsert", "workspace" to viewOf(w)))
                broadcastWorkspace(obj("type" to "order", "workspaceIds" to workspaceOrder.toList()))
            }
            obj("workspace" to viewOf(w), "created" to (existing == null))
        }
    }

    private fun renameWorkspace(payload: JsonObject): JsonElement {
        val r = payload.request()
        val title = r.need("title").trim().ifEmpty { throw RpcFailure(ARGUMENTS_INVALID, "empty title") }
        return locked {
            val w = workspaces[r.need("workspaceId")] ?: throw RpcFailure("workspace/not-found", "no such workspace")
            w.title = title
            w.updatedAt = System.currentTimeMillis()
            broadcastWorkspace(obj("type" to "upsert", "workspace" to viewOf(w)))
            obj("workspace" to viewOf(w))
        }
    }

    /** Forgets a workspace; its folder and its sessions stay. */
    private fun deleteWorkspace(payload: JsonObject): JsonElement {
        val id = payload.request().need("workspaceId")
        return locked {
            val w = workspaces.remove(id) ?: return@locked obj("deleted" to false)
            workspaceOrder.remove(id)
            w.sessionIds.forEach { sessions[it]?.workspaceId = null }
            broadcastWorkspace(obj("type" to "remove", "workspaceId" to id))
            obj("deleted" to true)
        }
    }

    private fun pin(payload: JsonObject): JsonElement {
        val r = payload.request()
        val s = session(r.need("sessionId"))
        val on = r.bool("pinned") ?: throw RpcFailure(ARGUMENTS_INVALID, "\"pinned\" is required")
        return locked {
            pinned.remove(s.id)
            if (on) pinned.add(0, s.id)
            broadcastWorkspace(obj("type" to "pinned", "pinnedSessionIds" to pinned.toList()))
            obj("pinnedSessionIds" to pinned.toList())
        }
    }

    /** Archives a session; one still running work is refused unless [stopActivity] stops it first. */
    private fun archive(payload: JsonObject): JsonElement {
        val r = payload.request()
        val s = session(r.need("sessionId"))
        val activity = locked { activityOf(s) }
        if (activity.isNotEmpty()) {
            if (r.bool("stopActivity") != true) {
                throw RpcFailure("workspace/session-active", "the session is still working", obj("sessionId" to s.id, "activity" to activity))
            }
            agent.stopAll(s)
        }
        return locked {
            archived += s.id
            broadcastWorkspace(obj("type" to "archived", "archivedSessionIds" to archived.toList()))
            obj("archivedSessionIds" to archived.toList())
        }
    }

    private fun activityOf(s: StubSession): List<JsonObject> = listOfNotNull(
        s.turn?.let { obj("kind" to "turn", "items" to listOf(obj("id" to "turn-${s.turns}", "label" to "turn ${s.turns}"))) },
        s.jobs.values.filter { it.running }.takeIf { it.isNotEmpty() }?.let { jobs ->
            obj("kind" to "job", "items" to jobs.map { obj("id" to it.id, "label" to it.command) })
        },
    )

    private fun unarchive(payload: JsonObject): JsonElement {
        val s = session(payload.request().need("sessionId"))
        return locked {
            archived.remove(s.id)
            broadcastWorkspace(obj("type" to "archived", "archivedSessionIds" to archived.toList()))
            obj("archivedSessionIds" to archived.toList())
        }
    }

    // ── Uploads ─────────────────────────────────────────────────────────────

    fun upload(sessionId: String?, name: String?, bytes: ByteArray): JsonElement {
        val s = session(sessionId ?: throw RpcFailure(ARGUMENTS_INVALID, "sessionId is required"))
        val fileName = name?.takeIf { it.isNotBlank() } ?: throw RpcFailure(ARGUMENTS_INVALID, "name is required")
        val upload = StubUpload(newId("receipt"), newId("attachment"), s.id, fileName, bytes)
        uploads[upload.receiptId] = upload
        return obj("receiptId" to upload.receiptId, "file" to obj("attachmentId" to upload.attachmentId, "name" to fileName, "bytes" to bytes.size))
    }

    // ── The event log and the follow streams ────────────────────────────────

    /** Appends an event to [s]'s log and hands it to its followers; its seq. Call with [lock] held. */
    fun append(s: StubSession, type: String, data: JsonObject): Int {
        val seq = s.lastSeq + 1
        val event = obj("type" to type, "seq" to seq, "time" to System.currentTimeMillis(), "data" to data)
        s.events += event
        s.updatedAt = System.currentTimeMillis()
        val entry = obj("type" to "entry", "record" to recordOf(event))
        s.followers.forEach { if (!it.sink.item(entry)) s.followers.remove(it) }
        return seq
    }

    /** Sends an assistant stream frame to the followers that asked for the stream. Call with [lock] held. */
    fun streamFrame(s: StubSession, frame: JsonObject) {
        val message = obj("type" to "assistant-stream", "frame" to frame)
        s.followers.forEach { if (it.assistantStream && !it.sink.item(message)) s.followers.remove(it) }
    }

    private fun recordOf(event: JsonObject) = obj("kind" to "event", "event" to event)

    private fun openFollow(payload: JsonObject, sink: StreamSink): StreamHandle {
        val r = payload.request()
        val s = addressed(r.objOrNull("address"))
        val follower = Follower(sink, r.bool("assistantStream") == true)
        locked {
            val (tail, more) = tailOf(s.events, r.int("maxMessages"))
            val attempt = s.attempt?.let {
                obj(
                    "attemptId" to it.attemptId, "startedAfterSeq" to it.startedAfterSeq, "turn" to it.turn, "step" to it.step,
                    "nextIndex" to it.chunks.size, "stream" to JsonArray(it.chunks.toList()),
                )
            }
            sink.item(
                obj(
                    "type" to "snapshot",
                    "cursor" to s.lastSeq,
                    "records" to tail.map(::recordOf),
                    "hasMore" to more,
                    "projections" to JsonObject(s.projections.toMap()),
                    "assistantStream" to if (follower.assistantStream) obj("revision" to s.streamRevision, "attempt" to attempt) else null,
                ),
            )
            s.followers += follower
        }
        return object : StreamHandle {
            override fun onCancel() {
                s.followers.remove(follower)
            }
        }
    }

    // ── session/control ─────────────────────────────────────────────────────

    private fun openControl(payload: JsonObject, sink: StreamSink): StreamHandle {
        locked {
            val live = sessions.values
            sink.item(
                obj(
                    "type" to "baseline",
                    "value" to obj(
                        "queues" to live.filter { it.inbox.isNotEmpty() }.associate { it.id to it.inbox.toList() },
                        "jobs" to live.filter { it.jobs.isNotEmpty() }.associate { it.id to it.jobs.values.map(StubJob::view) },
                        "projections" to live.filter { it.projections.isNotEmpty() }.associate { it.id to JsonObject(it.projections.toMap()) },
                    ),
                ),
            )
            controlSinks += sink
        }
        return object : StreamHandle {
            override fun onCancel() {
                controlSinks.remove(sink)
            }
        }
    }

    private fun broadcastControl(frame: JsonObject) = controlSinks.forEach { if (!it.item(frame)) controlSinks.remove(it) }

    /** Call with [lock] held. */
    fun broadcastQueue(s: StubSession) = broadcastControl(obj("type" to "queue", "sessionId" to s.id, "items" to s.inbox.toList()))

    /** Sets a projection of [s] and tells the control streams. Call with [lock] held. */
    fun setProjection(s: StubSession, key: String, value: JsonElement) {
        s.projections[key] = value
        broadcastControl(obj("type" to "projection", "sessionId" to s.id, "key" to key, "value" to value, "seq" to s.lastSeq))
    }

    /** Call with [lock] held. */
    fun broadcastJobs(s: StubSession) =
        broadcastControl(obj("type" to "jobs", "sessionId" to s.id, "jobs" to s.jobs.values.map(StubJob::view)))

    // ── workspace/follow ────────────────────────────────────────────────────

    private fun openWorkspaces(payload: JsonObject, sink: StreamSink): StreamHandle {
        locked {
            sink.item(
                obj(
                    "type" to "baseline",
                    "workspaces" to workspaces.values.map(::viewOf),
                    "workspaceIds" to workspaceOrder.toList(),
                    "archivedSessionIds" to archived.toList(),
                    "pinnedSessionIds" to pinned.toList(),
                ),
            )
            workspaceSinks += sink
        }
        return object : StreamHandle {
            override fun onCancel() {
                workspaceSinks.remove(sink)
            }
        }
    }

    private fun broadcastWorkspace(frame: JsonObject) = workspaceSinks.forEach { if (!it.item(frame)) workspaceSinks.remove(it) }

    // ── $events: requests for the user ──────────────────────────────────────

    private fun openEvents(payload: JsonObject, sink: StreamSink): StreamHandle {
        val clientId = newId("client")
        sink.item(obj("type" to "ready", "clientId" to clientId, "host" to obj("home" to home)))
        eventClients[clientId] = sink
        // A client that connects while a request waits gets it too.
        pending.values.forEach { sink.item(waterfallOf(it)) }
        return object : StreamHandle {
            override fun onCancel() {
                eventClients.remove(clientId)
            }
        }
    }

    /** `$events/result`: a client's outcome for one of its requests; the stream ends once it is taken. */
    private fun openEventResult(payload: JsonObject, sink: StreamSink): StreamHandle {
        val r = payload.request()
        if (r.need("clientId") !in eventClients.keys) throw RpcFailure("unknown-client", "no \$events client ${r.str("clientId")}")
        answerRequest(r.need("eventId"), r.objOrNull("outcome") ?: throw RpcFailure(ARGUMENTS_INVALID, "\"outcome\" is required"))
        sink.end()
        return object : StreamHandle {
            override fun onCancel() = Unit
        }
    }

    /** `question/wait`: the remaining time of a timed question, each half second, until its wait is over. */
    private fun openQuestionWait(payload: JsonObject, sink: StreamSink): StreamHandle {
        val r = payload.request()
        val sessionId = r.need("sessionId")
        val callId = r.need("callId")
        val p = pending.values.firstOrNull { it.sessionId == sessionId && it.callId == callId && it.late == null }
            ?: throw RpcFailure("not-pending", "no timed question $callId waits")
        val ticker = Thread({
            try {
                while (!sink.closed && pending[p.eventId] === p && p.late == null) {
                    // A held question waits for the user: its countdown stops.
                    if (!p.held) sink.item(obj("remainingMs" to (p.deadline - System.currentTimeMillis()).coerceAtLeast(0)))
                    Thread.sleep(500)
                }
                sink.end()
            } catch (e: InterruptedException) {
                sink.close()
            }
        }, "stub-question-wait").apply { isDaemon = true }
        ticker.start()
        return object : StreamHandle {
            override fun onCancel() = ticker.interrupt()
        }
    }

    private fun waterfallOf(p: PendingRequest) =
        obj("type" to "waterfall", "event" to p.event, "eventId" to p.eventId, "agentId" to p.sessionId, "request" to p.request)

    /** Raises [event] for [s] on every `$events` client (a timed question waits [waitMs]); the answer's value completes the future. */
    fun raise(s: StubSession, event: String, request: JsonObject, waitMs: Long = 0): PendingRequest {
        val p = PendingRequest(newId("event"), s.id, event, request)
        p.deadline = System.currentTimeMillis() + waitMs
        pending[p.eventId] = p
        eventClients.values.forEach { it.item(waterfallOf(p)) }
        return p
    }

    /**
     * Takes a client's outcome for [eventId]: `{"kind":"result","value"}`, `{"kind":"rejected","error"}`, or
     * `{"kind":"next"}` (a timed question keeps waiting for the user). One no longer waiting is refused.
     */
    fun answerRequest(eventId: String, outcome: JsonObject) {
        val p = pending[eventId] ?: throw RpcFailure("not-pending", "the request is no longer waiting")
        when (outcome.str("kind")) {
            "next" -> {
                if (p.callId == null) throw RpcFailure(ARGUMENTS_INVALID, "only a timed question can wait")
                if (p.late != null) throw RpcFailure("not-pending", "the wait is over")
                p.held = true
                return
            }
            "result", "rejected" -> Unit
            else -> throw RpcFailure(ARGUMENTS_INVALID, "unknown outcome ${outcome.str("kind")}")
        }
        if (!pending.remove(eventId, p)) throw RpcFailure("not-pending", "the request is no longer waiting")
        eventClients.values.forEach { it.item(obj("type" to "cancel", "eventId" to eventId)) }
        val late = p.late
        when {
            outcome.str("kind") == "rejected" ->
                p.answer.completeExceptionally(RpcFailure("rejected", outcome.objOrNull("error")?.str("message") ?: "rejected"))
            late != null -> late(outcome["value"] ?: JsonObject(emptyMap()))
            else -> p.answer.complete(outcome["value"] ?: JsonObject(emptyMap()))
        }
    }

    /** Withdraws a request nobody answered (the turn was cancelled). */
    fun withdraw(p: PendingRequest) {
        if (pending.remove(p.eventId) != null) eventClients.values.forEach { it.item(obj("type" to "cancel", "eventId" to p.eventId)) }
        p.answer.completeExceptionally(RpcFailure("cancelled", "the request was withdrawn"))
    }

    /** Tells every `$events` client of a host event. */
    fun emit(event: String, vararg args: JsonElement) =
        eventClients.values.forEach { it.item(obj("type" to "emit", "event" to event, "args" to args.toList())) }

    /** The text of a user or assistant message event, for search. */
    private fun textOfEvent(event: JsonObject): String? {
        val message = event.objOrNull("data")?.objOrNull("message") ?: return null
        return message.list("content").mapNotNull { (it as? JsonObject)?.takeIf { b -> b.str("type") == "text" }?.str("text") }
            .joinToString("\n").ifEmpty { null }
    }
}
