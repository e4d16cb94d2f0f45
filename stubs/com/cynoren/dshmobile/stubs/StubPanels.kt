/*
 * Stand-in for the harness's terminal, background-job streams, file-writing tool and context
 * measure, NOT part of the app:
 * - terminal/environment {"request":{"sessionId"}} -> {maxInputBytes, maxCols, maxRows}
 * - terminal/attach, a duplex stream, {"request":{"sessionId"}}: a real shell (sh) in the session's
 *   folder. Down {"type":"snapshot","sequence":0,"data":""}, then {"type":"output","sequence":n,"data"}
 *   as it prints, and {"type":"ack","sequence"} for each command taken; up {"type":"write","sequence",
 *   "data"} (the shell's input) and {"type":"resize","sequence","cols","rows"} (a pipe has no size).
 * - job/list (stream) {"request":{"sessionId"}} -> {"type":"rows","jobs":[job]} at once and on each change
 * - job/follow (stream) {"request":{"jobId","from"?}} -> {"type":"opened","job","from"}, {"type":"output",
 *   "chunks":[{"at","text"}],"next"}, {"type":"status","job"}; it ends once the job has and its output is sent
 * - job/kill {"request":{"sessionId","jobId"}} -> {"outcome": "stopping" | "ended"}
 * - /write <path> <text> in a prompt: the agent writes the file in the session's folder (a write_file call)
 * - at each turn's end: the session's contextBreakdown and contextPressure projections, measured from
 *   its log (about four characters a token, a 128k window), and its stats projection (turns, steps, the
 *   time from each reply's start to its first chunk, the time before each reply and each tool result)
 */
package com.cynoren.dshmobile.stubs

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class StubPanels(private val state: HarnessState) {
    private val threads = Executors.newCachedThreadPool { r -> Thread(r, "stub-panels").apply { isDaemon = true } }
    private val poller = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-panels-watch").apply { isDaemon = true } }

    /** What the poller keeps sending; each says whether it goes on. */
    private val watches = CopyOnWriteArrayList<() -> Boolean>()

    init {
        poller.scheduleWithFixedDelay({ watches.forEach { if (!runCatching(it).getOrDefault(false)) watches.remove(it) } }, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS)
    }

    fun close() {
        poller.shutdownNow()
        threads.shutdownNow()
    }

    val methods: Map<String, (JsonObject) -> JsonElement> = mapOf(
        "terminal/environment" to { p ->
            state.session(p.request().need("sessionId"))
            obj("maxInputBytes" to 4096, "maxCols" to 500, "maxRows" to 200)
        },
        "job/kill" to { p ->
            val r = p.request()
            val job = state.locked { state.session(r.need("sessionId")).jobs[r.need("jobId")] } ?: throw RpcFailure("job/not-found", "no job ${r.str("jobId")}")
            val running = state.locked { job.running }
            state.agent.kill(job)
            obj("outcome" to if (running) "stopping" else "ended")
        },
    )

    val streams: Map<String, (JsonObject, StreamSink) -> StreamHandle> = mapOf(
        "terminal/attach" to ::openTerminal,
        "job/list" to ::openJobList,
        "job/follow" to ::openJobFollow,
    )

    private fun openTerminal(payload: JsonObject, sink: StreamSink): StreamHandle {
        val s = state.session(payload.request().need("sessionId"))
        val shell = ProcessBuilder("sh").directory(s.cwd).redirectErrorStream(true).start()
        sink.item(obj("type" to "snapshot", "sequence" to 0, "data" to ""))
        threads.execute {
            var sequence = 0
            val buffer = CharArray(4096)
            runCatching {
                shell.inputStream.reader().use { reader ->
                    while (true) {
                        val n = reader.read(buffer)
                        if (n < 0) break
                        sink.item(obj("type" to "output", "sequence" to ++sequence, "data" to String(buffer, 0, n)))
                    }
                }
            }
            sink.end()
        }
        return object : StreamHandle {
            override fun onItem(value: JsonElement) {
                val command = value as? JsonObject ?: return
                // Taken first, then written: the ack comes before whatever the shell prints for it.
                sink.item(obj("type" to "ack", "sequence" to command.long("sequence")))
                if (command.str("type") == "write") {
                    runCatching {
                        shell.outputStream.write(command.str("data").orEmpty().toByteArray())
                        shell.outputStream.flush()
                    }
                }
            }

            override fun onUplinkEnd() = shell.outputStream.close()

            override fun onCancel() {
                shell.descendants().forEach { it.destroyForcibly() }
                shell.destroyForcibly()
            }
        }
    }

    private fun openJobList(payload: JsonObject, sink: StreamSink): StreamHandle {
        val s = state.session(payload.request().need("sessionId"))
        var last: JsonObject? = null
        val watch = {
            val frame = obj("type" to "rows", "jobs" to state.locked { s.jobs.values.map(StubJob::view) })
            if (frame != last) {
                last = frame
                sink.item(frame)
            }
            !sink.closed
        }
        watch()
        watches += watch
        return object : StreamHandle {
            override fun onCancel() {}
        }
    }

    private fun openJobFollow(payload: JsonObject, sink: StreamSink): StreamHandle {
        val r = payload.request()
        val jobId = r.need("jobId")
        val job = state.locked { state.sessions.values.firstNotNullOfOrNull { it.jobs[jobId] } } ?: throw RpcFailure("job/not-found", "no job $jobId")
        var sent = (r.int("from") ?: 0).coerceAtLeast(0)
        var status = state.locked { job.status }
        sink.item(obj("type" to "opened", "job" to state.locked { job.view() }, "from" to sent))
        watches += {
            // The job's state is read before its output: once it has ended, all of its output is there.
            val ended = state.locked { !job.running }
            val bytes = job.output.toByteArray()
            if (bytes.size > sent) {
                val text = String(bytes, sent.coerceAtMost(bytes.size), bytes.size - sent)
                sent = bytes.size
                sink.item(obj("type" to "output", "chunks" to listOf(obj("at" to System.currentTimeMillis(), "text" to text)), "next" to sent))
            }
            val now = state.locked { job.status }
            if (now != status) {
                status = now
                sink.item(obj("type" to "status", "job" to state.locked { job.view() }))
            }
            if (ended) sink.end()
            !sink.closed
        }
        return object : StreamHandle {
            override fun onCancel() {}
        }
    }

    /** The agent's `/write <path> <text>`: writes the file as a write_file tool call of the turn; a note on how it went. */
    fun write(s: StubSession, turn: Int, step: Int, callId: String, argument: String): String {
        val file = File(s.cwd, argument.substringBefore(' '))
        state.locked {
            val arguments = obj("file_path" to file.path, "content" to argument.substringAfter(' ', ""))
            state.append(s, "tool/call", obj("turn" to turn, "step" to step, "callId" to callId, "name" to "write_file", "arguments" to arguments.toString()))
        }
        val failure = runCatching {
            file.parentFile?.mkdirs()
            file.writeText(argument.substringAfter(' ', "") + "\n")
        }.exceptionOrNull()
        state.locked {
            val text = if (failure == null) "Wrote ${file.path}." else "Couldn't write ${file.path}: ${failure.message}"
            val message = obj("id" to state.newId("message"), "content" to listOf(obj("type" to "text", "text" to text)), "toolCallId" to callId)
            state.append(s, "tool/result", obj("turn" to turn, "step" to step, "message" to message, "error" to failure?.let { obj("name" to "WriteFailed", "code" to "io") }))
        }
        return if (failure == null) "I wrote ${file.name}." else "I couldn't write ${file.name}."
    }

    /** Measures how much of the context [s]'s log takes. Call with the state's lock held. */
    fun measure(s: StubSession) {
        val messages = s.events.sumOf { (it["data"]?.toString()?.length ?: 0) / 4 }
        state.setProjection(s, "contextBreakdown", obj("systemTokens" to SYSTEM_TOKENS, "toolsTokens" to TOOLS_TOKENS, "messageTokens" to messages))
        state.setProjection(s, "contextPressure", obj("pressureTokens" to SYSTEM_TOKENS + TOOLS_TOKENS + messages, "contextWindow" to CONTEXT_WINDOW))
        val took = { type: String -> s.events.zipWithNext().filter { it.second.str("type") == type }.sumOf { it.second.long("time")!! - it.first.long("time")!! } }
        val llmMs = took("assistant/message")
        val output = s.events.filter { it.str("type") == "assistant/message" }.sumOf { it.objOrNull("data")?.objOrNull("usage")?.long("outputTokens") ?: 0L }
        state.setProjection(s, "stats", obj(
            "turns" to s.events.count { it.str("type") == "turn/end" },
            "steps" to s.events.mapNotNull { e -> e.objOrNull("data")?.let { d -> d.int("step")?.let { d.int("turn") to it } } }.distinct().size,
            "meanTtftMs" to if (s.ttfts.isEmpty()) 0L else s.ttfts.sum() / s.ttfts.size,
            "tokensPerSecond" to if (llmMs > 0) output * 1000.0 / llmMs else null,
            "llmMs" to llmMs,
            "toolMs" to took("tool/result"),
        ))
    }

    private companion object {
        const val POLL_MS = 100L
        const val SYSTEM_TOKENS = 3000
        const val TOOLS_TOKENS = 5000
        const val CONTEXT_WINDOW = 128_000
    }
}
