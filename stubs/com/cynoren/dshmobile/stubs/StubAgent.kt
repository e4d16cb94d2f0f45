/*
 * Stand-in for the harness's agent, NOT part of the app. No model runs here: a prompt becomes a plain
 * turn computed from the prompt (turn start, the user message, an assistant reply streamed in a few
 * chunks and then committed, turn end). Lines of the prompt in one of these forms make the turn do
 * more (see the README, "Stand-ins"):
 *
 *   /tool <shell command>      a tool call running the command in the workspace folder, with its output
 *   /approve <shell command>   the same after an approval request on $events (runs only when allowed)
 *   /ask <question> | <option> | <option> ...   a question card on $events; the answer is the tool result
 *   /plan <plan>               the same for a plan review: options Approve and Keep planning
 *   /timed <seconds> <question> | <option> ...  a timed question: unanswered in time, the turn goes on
 *                              without it (a later answer is queued as a prompt); the user can hold it
 *   /todo <item>; <item>; ...  a to-do list (projection "todos")
 *   /goal <objective>          a goal (projection "goal")
 *   /complete <summary>        the session's active goal completed (goal/updated, phase "complete")
 *   /job <shell command>       a background job running the command (its rows on session/control)
 *   /every <seconds> <prompt>  an automation sending the prompt to this session every so many seconds
 *   /subagent <prompt>         a child session (a subagent) running a turn for the prompt
 *   /write <path> <text>       a write_file tool call writing the text to the file (StubPanels)
 *
 * Harness commands (command/list): /title <text> renames the session, /status reports on it,
 * /permissions <preset> sets the session's permission preset.
 * A prompt sent while a turn runs is queued (mode "steer": steering, taken into the running turn).
 */
package com.cynoren.dshmobile.stubs

import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A running turn of a session. */
class TurnHandle(val session: StubSession, val turn: Int) {
    @Volatile var cancelled = false
    @Volatile var thread: Thread? = null
    @Volatile var waiting: PendingRequest? = null
    @Volatile var process: Process? = null

    fun check() {
        if (cancelled) throw TurnCancelled()
    }
}

class TurnCancelled : Exception("cancelled")

/** A background job: a real process in the session's folder. */
class StubJob(val id: String, val sessionId: String, val command: String) {
    val startedAt = System.currentTimeMillis()
    var finishedAt: Long? = null
    var status = "running"
    var exitCode: Int? = null
    var process: Process? = null
    /** What it printed (StubPanels' job/follow reads it). */
    val output = java.io.ByteArrayOutputStream()
    val running: Boolean get() = status == "running" || status == "stopping"

    fun view(): JsonObject = obj(
        "id" to id, "kind" to "shell", "label" to command, "status" to status,
        "detail" to exitCode?.let { "exit code $it" }, "owner" to sessionId,
        "startedAt" to startedAt, "finishedAt" to finishedAt,
    )
}

/** One input of a turn: the prompt's text, the content blocks of its user message, and where it was placed. */
private class Input(val id: String, val text: String, val blocks: List<JsonObject>, val placement: String)

class StubAgent(private val state: HarnessState) {
    /** The pause between streamed chunks, so that followers see the reply arrive in pieces (a test may change it). */
    @Volatile var chunkDelayMs = 40L
    private val threads = Executors.newCachedThreadPool { r -> Thread(r, "stub-agent").apply { isDaemon = true } }

    fun close() {
        threads.shutdownNow()
        state.locked { state.sessions.values.toList() }.forEach(::stopAll)
    }

    val methods: Map<String, (JsonObject) -> JsonElement> = mapOf(
        "command/list" to { _ -> JsonArray(commands.map { (name, c) -> obj("name" to name, "description" to c.first, "input" to c.second?.let { obj("hint" to it) }) }) },
        "goal/create" to { p ->
            val r = p.request()
            val s = state.session(r.need("sessionId"))
            state.locked { obj("ref" to refOf(setGoal(s, r.need("objective"), r.int("maxGoalRounds") ?: 3))) }
        },
        "goal/clear" to { p -> goalChange(p, "goal/cleared") { s, _ -> state.setProjection(s, "goal", JsonNull); obj("cleared" to true) } },
        "goal/resume" to { p -> goalChange(p, "goal/resumed") { s, goal -> obj("ref" to refOf(updateGoal(s, goal, "active"))) } },
        "goal/pause" to { p -> goalChange(p, "goal/paused") { s, goal -> obj("ref" to refOf(updateGoal(s, goal, "paused"))) } },
        "subagent/prompt" to { p ->
            val r = p.request()
            val child = childOf(r)
            val messageId = state.newId("message")
            val answer = prompt(child, messageId, r.str("mode"), r.list("content"))
            if (answer.bool("accepted") != true) throw RpcFailure("subagent/refused", answer.objOrNull("command")?.str("text") ?: "the subagent refused the prompt")
            obj("messageId" to messageId)
        },
        "subagent/interrupt" to { p ->
            val r = p.request()
            obj("accepted" to cancel(childOf(r)))
        },
        "session/attachment" to { p ->
            val r = p.request()
            val s = state.session(r.need("sessionId"))
            val id = r.need("attachmentId")
            // The image as the session's log refers to it, and the bytes kept when it was sent.
            val ref = state.locked { s.events.toList() }.flatMap { it.objOrNull("data")?.objOrNull("message")?.list("content").orEmpty() }
                .firstNotNullOfOrNull { (it as? JsonObject)?.objOrNull("attachment")?.takeIf { a -> a.str("attachmentId") == id } }
            val upload = state.uploads.values.firstOrNull { it.attachmentId == id }
            if (ref == null || upload == null) throw RpcFailure("attachment/not-found", "no image $id in this session")
            obj("attachment" to ref, "data" to java.util.Base64.getEncoder().encodeToString(upload.bytes))
        },
    )

    /** The child session a subagent request's `address` {parentSessionId, childSessionId, mode} names. */
    private fun childOf(request: JsonObject): StubSession =
        state.addressed(JsonObject(obj("kind" to "subagent") + (request.objOrNull("address") ?: throw RpcFailure(ARGUMENTS_INVALID, "\"address\" is required"))))

    /** name -> (description, input hint or null). */
    private val commands = linkedMapOf(
        "title" to ("Rename this session" to "new title"),
        "status" to ("Show what this session holds" to null),
        "permissions" to ("Set the permission preset" to "preset"),
    )

    // ── Prompts ─────────────────────────────────────────────────────────────

    /** Takes a prompt: starts a turn, or queues it behind the running one; a command line runs at once. */
    fun prompt(s: StubSession, requestId: String?, mode: String?, content: List<JsonElement>): JsonObject {
        val parts = content.filterIsInstance<JsonObject>()
        if (parts.isEmpty()) throw RpcFailure(ARGUMENTS_INVALID, "empty prompt")
        val text = parts.filter { it.str("type") == "text" }.mapNotNull { it.str("text") }.joinToString("\n")
        val word = text.trim().takeIf { it.startsWith("/") }?.drop(1)?.substringBefore(' ')?.substringBefore('\n')
        if (word != null && word in commands) return obj("accepted" to true, "command" to runCommand(s, word, text.trim().substringAfter(' ', "").trim()))
        if (word != null && word !in FORMS) {
            return obj("accepted" to false, "command" to obj("kind" to "error", "text" to "Unknown command /$word"))
        }
        val blocks = blocksOf(s, parts)
        return state.locked {
            s.lastPromptAt = System.currentTimeMillis()
            if (s.turn != null) {
                val placement = if (mode == "steer") "steering" else "queued"
                s.inbox += obj("id" to (requestId ?: state.newId("queued")), "placement" to placement, "previewText" to text, "content" to JsonArray(parts))
                state.broadcastQueue(s)
            } else {
                start(s, Input(requestId ?: state.newId("message"), text, blocks, "prompt"))
            }
            obj("accepted" to true)
        }
    }

    private fun runCommand(s: StubSession, name: String, argument: String): JsonObject = when (name) {
        "permissions" -> {
            val options = state.extras.permissionsOf(argument)
            val option = options.list("options").filterIsInstance<JsonObject>().firstOrNull { it.str("value") == argument }
            if (option == null) {
                obj("kind" to "error", "text" to "No permission preset \"$argument\"")
            } else {
                state.locked { state.setProjection(s, "permissions", options) }
                obj("kind" to "success", "text" to "Permissions: ${option.str("name")}")
            }
        }
        "title" -> {
            if (argument.isEmpty()) {
                obj("kind" to "error", "text" to "/title needs a title")
            } else {
                state.locked { state.retitle(s, argument) }
                obj("kind" to "success", "text" to "Renamed to $argument")
            }
        }
        else -> state.locked {
            obj(
                "kind" to "success",
                "text" to "${s.events.size} events, ${s.turns} turns, ${if (s.running) "running" else "idle"}, " +
                    "${s.inbox.size} queued, ${s.jobs.values.count { it.running }} jobs running, folder ${s.cwd.path}",
            )
        }
    }

    /** The user message's content blocks: text as is, images and uploaded files as attachments. */
    private fun blocksOf(s: StubSession, parts: List<JsonObject>): List<JsonObject> = parts.map { part ->
        when (part.str("type")) {
            "text" -> obj("type" to "text", "text" to part.str("text").orEmpty())
            "image" -> {
                val bytes = runCatching { java.util.Base64.getDecoder().decode(part.need("data")) }
                    .getOrElse { throw RpcFailure("INVALID_IMAGE_BASE64", "image data is not base64") }
                val image = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull()
                    ?: throw RpcFailure("INVALID_IMAGE", "not an image")
                val upload = StubUpload(state.newId("receipt"), state.newId("attachment"), s.id, part.str("name") ?: "image", bytes)
                state.uploads[upload.receiptId] = upload
                obj(
                    "type" to "image",
                    "attachment" to obj(
                        "attachmentId" to upload.attachmentId, "mediaType" to part.need("mediaType"),
                        "width" to image.width, "height" to image.height, "name" to part.str("name"),
                    ),
                )
            }
            "file" -> {
                val upload = state.uploads[part.need("receiptId")]?.takeIf { it.sessionId == s.id }
                    ?: throw RpcFailure("FILE_NOT_STAGED", "no upload ${part.str("receiptId")} for this session")
                obj("type" to "file", "file" to obj("attachmentId" to upload.attachmentId, "name" to upload.name, "bytes" to upload.bytes.size))
            }
            else -> throw RpcFailure(ARGUMENTS_INVALID, "unknown content part ${part.str("type")}")
        }
    }

    /** Cancels the running turn; false when none runs. */
    fun cancel(s: StubSession): Boolean {
        val handle = state.locked { s.turn } ?: return false
        handle.cancelled = true
        handle.waiting?.let(state::withdraw)
        handle.process?.destroyForcibly()
        handle.thread?.interrupt()
        return true
    }

    /** Stops everything [s] runs: its turn, its queue and its jobs. */
    fun stopAll(s: StubSession) {
        state.locked {
            s.inbox.clear()
            state.broadcastQueue(s)
        }
        cancel(s)
        state.locked { s.jobs.values.toList() }.forEach(::kill)
        // The turn ends on its own thread; the archive waits a moment for it.
        repeat(50) { if (state.locked { s.turn } != null) Thread.sleep(20) }
    }

    // ── Turns ───────────────────────────────────────────────────────────────

    /** Starts a turn for [input]. Call with the state's lock held. */
    private fun start(s: StubSession, input: Input) {
        val handle = TurnHandle(s, ++s.turns)
        s.turn = handle
        s.running = true
        showRunning(s)
        if (s.title == null) {
            val lines = input.text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            state.retitle(s, (lines.firstOrNull { line -> FORMS.none { line.startsWith("/$it ") } } ?: lines.firstOrNull())?.take(48) ?: "Attachment")
        }
        state.append(s, "turn/start", obj("turn" to handle.turn))
        state.append(s, "user/message", userMessageOf(input))
        threads.execute { runTurn(handle, input) }
    }

    /** A subagent's parent lists it as running or not in its subagentCatalog. Call with the state's lock held. */
    private fun showRunning(s: StubSession) {
        s.parentSessionId?.let(state.sessions::get)?.let { parent ->
            state.setProjection(parent, "subagentCatalog", obj("entries" to state.extras.childrenOf(parent), "parentAvailable" to true))
        }
    }

    private fun userMessageOf(input: Input) =
        obj("message" to obj("id" to input.id, "content" to input.blocks), "placement" to input.placement)

    private fun runTurn(h: TurnHandle, first: Input) {
        h.thread = Thread.currentThread()
        var reason = "completed"
        var input = first
        var step = 0
        try {
            while (true) {
                val notes = ArrayList<String>()
                for (line in input.text.lines()) {
                    h.check()
                    val form = FORMS.firstOrNull { line.startsWith("/$it ") } ?: continue
                    act(h, form, line.substringAfter(' ').trim(), step++, notes)
                }
                reply(h, step++, input, notes)
                input = takeSteering(h.session) ?: break
            }
        } catch (e: TurnCancelled) {
            reason = "cancelled"
        } catch (e: InterruptedException) {
            reason = "cancelled"
        } catch (e: Exception) {
            reason = if (h.cancelled) "cancelled" else "error"
        }
        finish(h, reason)
    }

    private fun takeSteering(s: StubSession): Input? = state.locked {
        val item = s.inbox.firstOrNull { it.str("placement") == "steering" } ?: return@locked null
        s.inbox.remove(item)
        state.broadcastQueue(s)
        val input = inputOf(s, item, "steering")
        state.append(s, "user/message", userMessageOf(input))
        input
    }

    private fun inputOf(s: StubSession, item: JsonObject, placement: String): Input {
        val parts = item.list("content").filterIsInstance<JsonObject>()
        val blocks = runCatching { blocksOf(s, parts) }.getOrElse { listOf(obj("type" to "text", "text" to item.str("previewText").orEmpty())) }
        return Input(item.str("id") ?: state.newId("message"), item.str("previewText").orEmpty(), blocks, placement)
    }

    private fun finish(h: TurnHandle, reason: String) {
        val s = h.session
        state.locked {
            s.attempt?.let { attempt ->
                // A reply cut off mid-stream is abandoned.
                state.streamFrame(s, obj("type" to "end", "attemptId" to attempt.attemptId, "revision" to ++s.streamRevision, "index" to attempt.chunks.size, "outcome" to obj("kind" to "abandoned")))
                s.attempt = null
            }
            state.append(s, "turn/end", obj("turn" to h.turn, "reason" to reason))
            state.panels.measure(s)
            s.running = false
            s.turn = null
            s.pendingInteraction = null
            showRunning(s)
            val next = s.inbox.firstOrNull()
            if (next != null && !h.cancelled) {
                s.inbox.remove(next)
                state.broadcastQueue(s)
                start(s, inputOf(s, next, "queued"))
            }
        }
    }

    /** Streams the assistant's reply in chunks, then commits it as an assistant message. */
    private fun reply(h: TurnHandle, step: Int, input: Input, notes: List<String>) {
        val s = h.session
        val words = input.text.split(Regex("\\s+")).count { it.isNotEmpty() }
        val text = replyText(input, words, notes)
        val chunks = listOf(obj("type" to "reasoning", "text" to "The prompt has $words words and ${notes.size} actions. ")) +
            pieces(text, 4).map { obj("type" to "text", "text" to it) }
        val startedAt = System.currentTimeMillis()
        val attempt = state.locked {
            LiveAttempt(state.newId("attempt"), s.lastSeq, h.turn, step).also {
                s.attempt = it
                state.streamFrame(s, obj("type" to "start", "attemptId" to it.attemptId, "revision" to ++s.streamRevision, "startedAfterSeq" to it.startedAfterSeq, "turn" to h.turn, "step" to step))
            }
        }
        chunks.forEachIndexed { index, chunk ->
            Thread.sleep(chunkDelayMs)
            h.check()
            state.locked {
                if (index == 0) s.ttfts += System.currentTimeMillis() - startedAt
                attempt.chunks += chunk
                state.streamFrame(s, obj("type" to "chunk", "attemptId" to attempt.attemptId, "revision" to ++s.streamRevision, "index" to index, "time" to System.currentTimeMillis(), "chunk" to chunk))
            }
        }
        Thread.sleep(chunkDelayMs)
        h.check()
        state.locked {
            val outcome = obj("kind" to "committed", "eventType" to "assistant/message", "seq" to s.lastSeq + 1)
            state.streamFrame(s, obj("type" to "end", "attemptId" to attempt.attemptId, "revision" to ++s.streamRevision, "index" to chunks.size, "outcome" to outcome))
            s.attempt = null
            val content = listOf(obj("type" to "reasoning", "text" to chunks.first().str("text")), obj("type" to "text", "text" to text))
            val usage = obj("inputTokens" to tokens(input.text), "outputTokens" to tokens(text))
            state.append(s, "assistant/message", obj("turn" to h.turn, "step" to step, "message" to obj("id" to state.newId("message"), "content" to content), "usage" to usage))
        }
    }

    private fun replyText(input: Input, words: Int, notes: List<String>): String {
        val first = input.text.lineSequence().firstOrNull { it.isNotBlank() && FORMS.none { f -> it.startsWith("/$f ") } }?.trim()
        val attachments = input.blocks.mapNotNull { block ->
            when (block.str("type")) {
                "image" -> block.objOrNull("attachment")?.let { "an image of ${it.int("width")}×${it.int("height")}" }
                "file" -> block.objOrNull("file")?.let { "the file ${it.str("name")} (${it.long("bytes")} bytes)" }
                else -> null
            }
        }
        return buildString {
            append(if (first != null) "You wrote: \"${first.take(200)}\" ($words words)." else "Your prompt has $words words.")
            if (attachments.isNotEmpty()) append(" It came with ${attachments.joinToString(", ")}.")
            notes.forEach { append(' ').append(it) }
        }
    }

    // ── Actions ─────────────────────────────────────────────────────────────

    private fun act(h: TurnHandle, form: String, argument: String, step: Int, notes: MutableList<String>) {
        val s = h.session
        val callId = state.newId("call")
        when (form) {
            "tool" -> {
                toolCall(h, step, callId, "bash", obj("command" to argument))
                notes += runTool(h, step, callId, argument)
            }
            "approve" -> {
                toolCall(h, step, callId, "bash", obj("command" to argument))
                val reason = "Run `$argument` in ${s.cwd.path}"
                val id = state.newId("approval")
                state.locked {
                    state.append(s, "approval/asked", obj("id" to id, "toolName" to "bash", "callId" to callId, "reason" to reason))
                    s.pendingInteraction = "approval"
                }
                val answer = await(h, state.raise(s, "approval/request", obj("toolName" to "bash", "callId" to callId, "reason" to reason)))
                val outcome = (answer as? JsonPrimitive)?.content ?: (answer as? JsonObject)?.str("outcome") ?: "rejected"

                state.locked {
                    s.pendingInteraction = null
                    state.append(s, "approval/decided", obj("id" to id, "outcome" to outcome))
                }
                if (outcome == "allowed-once") {
                    notes += runTool(h, step, callId, argument)
                } else {
                    toolResult(h, step, callId, "Not run: the approval was $outcome.", obj("name" to "ApprovalDenied", "code" to outcome))
                    notes += "`$argument` was not run ($outcome)."
                }
            }
            "ask", "plan" -> {
                val question = if (form == "plan") {
                    obj(
                        "id" to "q1", "question" to "Go ahead with this plan?", "header" to "Plan", "detail" to argument,
                        "options" to listOf(obj("label" to "Approve"), obj("label" to "Keep planning")), "multiSelect" to false,
                        "intent" to obj("kind" to "plan-review", "approve" to "Approve"),
                    )
                } else {
                    questionOf(argument)
                }
                toolCall(h, step, callId, "ask_user_question", obj("questions" to listOf(question)))
                state.locked { s.pendingInteraction = "question" }
                val answer = await(h, state.raise(s, "user-questions/request", obj("questions" to listOf(question), "wait" to obj("callId" to callId, "timed" to false))))
                state.locked { s.pendingInteraction = null }
                val chosen = answer?.let(::chosenOf)
                if (chosen == "") {
                    toolResult(h, step, callId, "The user skipped the question.", null)
                    notes += "You skipped \"${question.str("question")}\"."
                } else if (chosen != null) {
                    toolResult(h, step, callId, "The user answered: $chosen", null)
                    notes += "You answered \"$chosen\" to \"${question.str("question")}\"."
                } else {
                    toolResult(h, step, callId, "The user dismissed the question.", obj("name" to "QuestionDismissed", "code" to "dismissed"))
                    notes += "The question \"${question.str("question")}\" was dismissed."
                }
            }
            "timed" -> {
                val seconds = argument.substringBefore(' ').toIntOrNull()?.takeIf { it > 0 } ?: 30
                val question = questionOf(argument.substringAfter(' ', ""))
                toolCall(h, step, callId, "ask_user_question", obj("questions" to listOf(question), "timeoutSeconds" to seconds))
                state.locked { s.pendingInteraction = "question" }
                val request = state.raise(s, "user-questions/request", obj("questions" to listOf(question), "wait" to obj("callId" to callId, "timed" to true)), seconds * 1000L)
                val answer = awaitTimed(h, request) { late ->
                    // The turn went on without it: the answer reaches the agent as a prompt of its own.
                    prompt(s, null, "queue", listOf(obj("type" to "text", "text" to "Answer to \"${question.str("question")}\": ${chosenOf(late).orEmpty()}")))
                }
                state.locked { s.pendingInteraction = null }
                val chosen = answer?.let(::chosenOf)
                if (!chosen.isNullOrEmpty()) {
                    toolResult(h, step, callId, "The user answered: $chosen", null)
                    notes += "You answered \"$chosen\" to \"${question.str("question")}\"."
                } else {
                    toolResult(h, step, callId, "No answer in time; going on without it.", obj("name" to "QuestionTimedOut", "code" to "timeout"))
                    notes += "\"${question.str("question")}\" got no answer in time, so I went on."
                }
            }
            "todo" -> {
                val items = argument.split(';').map { it.trim() }.filter { it.isNotEmpty() }
                val todos = items.mapIndexed { i, item -> obj("content" to item, "status" to if (i == 0) "in_progress" else "pending") }
                toolCall(h, step, callId, "todo_write", obj("todos" to todos))
                state.locked { state.setProjection(s, "todos", obj("todos" to todos)) }
                toolResult(h, step, callId, "Wrote ${items.size} to-dos.", null)
                notes += "I wrote ${items.size} to-dos."
            }
            "goal" -> {
                toolCall(h, step, callId, "goal_create", obj("objective" to argument))
                state.locked { setGoal(s, argument, 3) }
                toolResult(h, step, callId, "Goal set.", null)
                notes += "The goal is now: $argument."
            }
            "complete" -> {
                toolCall(h, step, callId, "goal_complete", obj("summary" to argument))
                val done = state.locked {
                    val goal = (s.projections["goal"] as? JsonObject)?.objOrNull("goal")?.takeIf { it.str("phase") == "active" }
                    goal?.let { updateGoal(s, it, "complete") }?.also { state.append(s, "goal/updated", obj("goal" to it)) }
                }
                toolResult(h, step, callId, if (done != null) "Goal complete." else "No active goal.", if (done != null) null else obj("name" to "NoActiveGoal", "code" to "no-goal"))
                notes += if (done != null) "The goal \"${done.str("objective")}\" is complete: $argument." else "There was no active goal to complete."
            }
            "write" -> notes += state.panels.write(s, h.turn, step, callId, argument)
            "job" -> {
                toolCall(h, step, callId, "run_in_background", obj("command" to argument))
                val job = startJob(s, argument)
                toolResult(h, step, callId, "Started job ${job.id}.", null)
                notes += "`$argument` runs in the background as ${job.id}."
            }
            "every" -> {
                val seconds = argument.substringBefore(' ').toIntOrNull()?.takeIf { it > 0 }
                val prompt = argument.substringAfter(' ', "").trim()
                toolCall(h, step, callId, "schedule_create", obj("everySeconds" to seconds, "prompt" to prompt))
                if (seconds == null || prompt.isEmpty()) {
                    toolResult(h, step, callId, "Usage: /every <seconds> <prompt>", obj("name" to "InvalidArguments", "code" to "usage"))
                    notes += "No automation: the form is /every <seconds> <prompt>."
                } else {
                    val automation = state.extras.addAutomation(s, prompt, obj("kind" to "every", "everySeconds" to seconds))
                    toolResult(h, step, callId, "Created automation ${automation.id}.", null)
                    notes += "\"$prompt\" will be sent every $seconds seconds."
                }
            }
            "subagent" -> {
                toolCall(h, step, callId, "spawn_subagent", obj("prompt" to argument))
                val child = state.newSession(null, s)
                state.locked {
                    start(child, Input(state.newId("message"), argument, listOf(obj("type" to "text", "text" to argument)), "prompt"))
                    state.setProjection(s, "subagentCatalog", obj("entries" to state.extras.childrenOf(s), "parentAvailable" to true))
                }
                toolResult(h, step, callId, "Started subagent ${child.id}.", null)
                notes += "A subagent (${child.id}) works on \"$argument\"."
            }
        }
    }

    /** Question "q1" of `<question> | <option> | <option> ...`. */
    private fun questionOf(text: String): JsonObject {
        val fields = text.split('|').map { it.trim() }.filter { it.isNotEmpty() }
        return obj(
            "id" to "q1", "question" to fields.firstOrNull().orEmpty(), "header" to "Question",
            "options" to fields.drop(1).takeIf { it.isNotEmpty() }?.map { obj("label" to it) }, "multiSelect" to false,
        )
    }

    /** The chosen labels and custom text of the answer to question "q1". */
    private fun chosenOf(answer: JsonElement): String? =
        (answer as? JsonObject)?.list("answers")?.filterIsInstance<JsonObject>()?.firstOrNull { it.str("id") == "q1" }
            ?.let { (it.list("selected").mapNotNull { v -> (v as? JsonPrimitive)?.content } + listOfNotNull(it.str("custom"))).joinToString(", ") }

    /**
     * The answer to a timed question, waiting until its deadline unless the user held it; null when it
     * was dismissed or not answered in time (then a later answer goes to [late]).
     */
    private fun awaitTimed(h: TurnHandle, request: PendingRequest, late: (JsonElement) -> Unit): JsonElement? {
        h.waiting = request
        try {
            while (true) {
                h.check()
                val left = request.deadline - System.currentTimeMillis()
                if (!request.held && left <= 0) {
                    request.late = late
                    // An answer that came in just now is taken after all.
                    return runCatching { request.answer.getNow(null) }.getOrNull()
                }
                try {
                    return request.answer.get(if (request.held) 500 else left.coerceAtMost(500), TimeUnit.MILLISECONDS)
                } catch (e: java.util.concurrent.TimeoutException) {
                    continue
                } catch (e: ExecutionException) {
                    h.check()
                    return null
                }
            }
        } finally {
            h.waiting = null
            if (h.cancelled) state.withdraw(request)
        }
    }

    /** The client's answer to [request]; null when the client rejected it. */
    private fun await(h: TurnHandle, request: PendingRequest): JsonElement? {
        h.waiting = request
        try {
            h.check()
            return request.answer.get()
        } catch (e: ExecutionException) {
            h.check()
            return null
        } finally {
            h.waiting = null
            if (h.cancelled) state.withdraw(request)
        }
    }

    private fun toolCall(h: TurnHandle, step: Int, callId: String, name: String, arguments: JsonObject) = state.locked {
        state.append(h.session, "tool/call", obj("turn" to h.turn, "step" to step, "callId" to callId, "name" to name, "arguments" to arguments.toString()))
    }

    private fun toolResult(h: TurnHandle, step: Int, callId: String, text: String, error: JsonObject?) = state.locked {
        val message = obj("id" to state.newId("message"), "content" to listOf(obj("type" to "text", "text" to text)), "toolCallId" to callId)
        state.append(h.session, "tool/result", obj("turn" to h.turn, "step" to step, "message" to message, "error" to error))
    }

    /** Runs [command] in the session's folder as the tool of [callId]; a note on how it went. */
    private fun runTool(h: TurnHandle, step: Int, callId: String, command: String): String {
        val process = shell(command, h.session.cwd)
        h.process = process
        val output = StringBuilder()
        val reader = Thread { runCatching { process.inputStream.bufferedReader().forEachLine { if (output.length < MAX_OUTPUT) output.appendLine(it) } } }
        reader.start()
        val done = try {
            process.waitFor(TOOL_TIMEOUT_S, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            false
        } finally {
            h.process = null
        }
        if (!done) process.destroyForcibly()
        try {
            reader.join(1000)
        } catch (e: InterruptedException) {
            // The cancel that interrupted us is handled below.
        }
        if (h.cancelled) {
            toolResult(h, step, callId, "Stopped: the turn was cancelled.", obj("name" to "Cancelled", "code" to "cancelled"))
            throw TurnCancelled()
        }
        val code = if (done) process.exitValue() else -1
        val text = output.toString().ifEmpty { "(no output)" }
        toolResult(h, step, callId, text, if (code == 0) null else obj("name" to "ExitCode", "code" to if (done) "exit-$code" else "timeout"))
        val lines = output.lines().count { it.isNotEmpty() }
        return if (done) "`$command` exited with $code and printed $lines lines." else "`$command` ran past ${TOOL_TIMEOUT_S}s and was stopped."
    }

    // ── Goals ───────────────────────────────────────────────────────────────

    private fun refOf(goal: JsonObject) = obj("id" to goal.str("id"), "revision" to goal.int("revision"))

    /** Sets [s]'s goal. Call with the state's lock held. */
    private fun setGoal(s: StubSession, objective: String, rounds: Int): JsonObject {
        val goal = obj("id" to state.newId("goal"), "revision" to 1, "objective" to objective, "phase" to "active", "maxGoalRounds" to rounds)
        state.setProjection(s, "goal", obj("goal" to goal))
        state.append(s, "goal/created", obj("goal" to goal))
        return goal
    }

    private fun updateGoal(s: StubSession, goal: JsonObject, phase: String): JsonObject {
        val next = JsonObject(goal + mapOf("phase" to JsonPrimitive(phase), "revision" to JsonPrimitive((goal.int("revision") ?: 0) + 1)))
        state.setProjection(s, "goal", obj("goal" to next))
        return next
    }

    /** A goal call on the session's current goal, refused when its ref is not the current one. */
    private fun goalChange(payload: JsonObject, event: String, change: (StubSession, JsonObject) -> JsonObject): JsonElement {
        val r = payload.request()
        val s = state.session(r.need("sessionId"))
        val ref = r.objOrNull("ref") ?: throw RpcFailure(ARGUMENTS_INVALID, "\"ref\" is required")
        return state.locked {
            val goal = s.projections["goal"]?.let { it as? JsonObject }?.objOrNull("goal") ?: throw RpcFailure("goal/not-found", "the session has no goal")
            if (goal.str("id") != ref.str("id") || goal.int("revision") != ref.int("revision")) {
                throw RpcFailure("goal/stale", "the goal changed since", obj("current" to refOf(goal)))
            }
            change(s, goal).also { state.append(s, event, obj("goal" to (s.projections["goal"] as? JsonObject)?.get("goal"))) }
        }
    }

    // ── Jobs ────────────────────────────────────────────────────────────────

    private fun startJob(s: StubSession, command: String): StubJob {
        val job = StubJob(state.newId("job"), s.id, command)
        val process = shell(command, s.cwd)
        job.process = process
        state.locked {
            s.jobs[job.id] = job
            state.broadcastJobs(s)
        }
        threads.execute {
            // Its output is kept for job/follow (StubPanels), and read so that it never blocks on a full pipe.
            runCatching { process.inputStream.copyTo(job.output) }
            val code = process.waitFor()
            state.locked {
                job.exitCode = code
                job.finishedAt = System.currentTimeMillis()
                job.status = if (job.status == "stopping") "killed" else if (code == 0) "completed" else "failed"
                state.broadcastJobs(s)
            }
        }
        return job
    }

    /** Stops [job] unless it has ended. */
    fun kill(job: StubJob) {
        val s = state.locked { state.sessions[job.sessionId] } ?: return
        state.locked {
            if (!job.running) return
            job.status = "stopping"
            state.broadcastJobs(s)
        }
        // The shell dies first, so that it cannot start its next command; then what it had started.
        val process = job.process ?: return
        val descendants = process.descendants().toList()
        process.destroyForcibly()
        descendants.forEach { it.destroyForcibly() }
    }

    private companion object {
        val FORMS = listOf("tool", "approve", "ask", "plan", "timed", "todo", "goal", "complete", "job", "every", "subagent", "write")
        const val MAX_OUTPUT = 64 * 1024
        const val TOOL_TIMEOUT_S = 30L

        fun shell(command: String, folder: File): Process =
            ProcessBuilder("sh", "-c", command).directory(folder).redirectErrorStream(true).start()

        /** About four characters a token. */
        fun tokens(text: String) = (text.length + 3) / 4

        /** [text] cut into about [count] pieces at spaces. */
        fun pieces(text: String, count: Int): List<String> {
            val size = (text.length / count).coerceAtLeast(1)
            val out = ArrayList<String>()
            var start = 0
            while (start < text.length) {
                var end = (start + size).coerceAtMost(text.length)
                while (end < text.length && text[end - 1] != ' ') end++
                out += text.substring(start, end)
                start = end
            }
            return out
        }
    }
}
