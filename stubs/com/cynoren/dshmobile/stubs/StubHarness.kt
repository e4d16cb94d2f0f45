/*
 * Stand-in for the coding-agent harness, NOT part of the app. It exists because this machine has no
 * harness: it serves the app's protocol (as the app's own client in core/wire speaks it) on
 * 127.0.0.1 from in-memory state and a real workspace folder.
 *
 *   java -cp ... com.cynoren.dshmobile.stubs.StubHarnessKt <port> <workspace folder>
 *
 * - POST /api/rpc                      JSON-RPC (client-request -> server-response); HarnessState has the methods
 * - POST /api/session/uploadFileBinary the raw bytes of an upload, kept in memory
 * - GET  /api/remote.mux               the WebSocket carrying every stream (open/item/end/cancel in,
 *                                      item/error/end out); HarnessState has the endpoints
 */
package com.cynoren.dshmobile.stubs

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.Headers.Companion.headersOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull()
    val folder = args.getOrNull(1)?.let(::File)
    if (port == null || folder == null || !folder.isDirectory) {
        System.err.println("usage: StubHarnessKt <port> <workspace folder>")
        kotlin.system.exitProcess(2)
    }
    val harness = StubHarness(folder).start(port)
    println("stand-in harness on ${harness.url}, workspace ${folder.canonicalPath}")
    val stop = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { harness.shutdown(); stop.countDown() })
    stop.await()
}

/** The stand-in harness: an HTTP server on 127.0.0.1 in front of [state]. */
class StubHarness(workspace: File, home: String = System.getProperty("user.home") ?: "/") {
    val state = HarnessState(workspace.canonicalFile, home)
    private val server = MockWebServer()

    val port: Int get() = server.port
    val url: String get() = "http://127.0.0.1:$port"

    /** Listens on [port] of 127.0.0.1 (0: any free port). */
    fun start(port: Int = 0): StubHarness {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        // MockWebServer keeps every request for inspection; a long-running harness lets them go.
        thread(isDaemon = true, name = "stub-harness-drain") {
            runCatching { while (true) server.takeRequest() }
        }
        return this
    }

    fun shutdown() {
        state.close()
        server.shutdown()
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return notFound()
        return when {
            url.encodedPath == "/api/rpc" && request.method == "POST" -> rpc(request.body.readUtf8())
            url.encodedPath == "/api/session/uploadFileBinary" && request.method == "POST" ->
                jsonResponse(resultOf { state.upload(url.queryParameter("sessionId"), url.queryParameter("name"), request.body.readByteArray()) })
            url.encodedPath == "/api/remote.mux" -> MockResponse().withWebSocketUpgrade(MuxConnection(state))
            else -> notFound()
        }
    }

    private fun rpc(body: String): MockResponse {
        val call = runCatching { parseObject(body) }.getOrNull()
        val rpcId = call?.str("rpcId")
        val method = call?.str("method")
        if (call == null || rpcId == null || method == null || call.str("type") != "client-request") {
            return MockResponse().setResponseCode(400).setHeader("Content-Type", "application/json")
                .setBody(obj("error" to "bad-request", "message" to "not a client-request").toString())
        }
        val payload = call.objOrNull("payload") ?: JsonObject(emptyMap())
        val binary = state.binaryMethods[method]
        if (binary != null) {
            val answer = try {
                binary(payload)
            } catch (failure: RpcFailure) {
                return jsonResponse(serverResponse(rpcId, errorResult(failure)))
            }
            return multipartResponse(serverResponse(rpcId, obj("ok" to true, "value" to answer.value)), answer.parts)
        }
        val result = resultOf {
            val handler = state.methods[method] ?: throw RpcFailure(INVOCATION_UNAVAILABLE, "no method $method")
            handler(payload)
        }
        return jsonResponse(serverResponse(rpcId, result))
    }

    private fun serverResponse(rpcId: String, result: JsonObject) =
        obj("type" to "server-response", "rpcId" to rpcId, "result" to result)

    private fun resultOf(block: () -> JsonElement): JsonObject =
        try {
            obj("ok" to true, "value" to block())
        } catch (failure: RpcFailure) {
            errorResult(failure)
        }

    private fun errorResult(failure: RpcFailure) =
        obj("ok" to false, "error" to obj("code" to failure.code, "message" to failure.message, "details" to failure.details))

    private fun jsonResponse(body: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /** The answer as multipart/mixed: the JSON first, then each byte part under its JSON Pointer. */
    private fun multipartResponse(body: JsonObject, parts: Map<String, ByteArray>): MockResponse {
        val multipart = MultipartBody.Builder().setType("multipart/mixed".toMediaType())
            .addPart(body.toString().toRequestBody("application/json".toMediaType()))
        parts.forEach { (pointer, bytes) ->
            multipart.addPart(headersOf("X-Rpc-Path", pointer), bytes.toRequestBody("application/octet-stream".toMediaType()))
        }
        val built = multipart.build()
        val buffer = Buffer()
        built.writeTo(buffer)
        return MockResponse().setHeader("Content-Type", built.contentType().toString()).setBody(buffer)
    }

    private fun notFound() = MockResponse().setResponseCode(404).setHeader("Content-Type", "application/json")
        .setBody(obj("error" to "not-found").toString())
}

/** A binary RPC value: its JSON and the bytes each JSON Pointer names. */
class BinaryValue(val value: JsonElement, val parts: Map<String, ByteArray>)

/** The server side of one stream: what it sends to the client. */
class StreamSink(private val socket: WebSocket, val streamId: String, private val onClose: () -> Unit) {
    @Volatile
    var closed = false
        private set

    fun item(value: JsonElement): Boolean =
        !closed && socket.send(obj("type" to "item", "streamId" to streamId, "value" to value).toString())

    fun end() {
        if (close()) socket.send(obj("type" to "end", "streamId" to streamId).toString())
    }

    fun error(code: String, message: String, details: JsonElement? = null) {
        if (close()) {
            val error = obj("code" to code, "message" to message, "details" to details)
            socket.send(obj("type" to "error", "streamId" to streamId, "error" to error).toString())
        }
    }

    /** Marks the stream closed without telling the client (it cancelled, or its socket is gone). */
    fun close(): Boolean = synchronized(this) {
        if (closed) return false
        closed = true
        true
    }.also { if (it) onClose() }
}

/** What the harness does with an open stream's uplink and its end. */
interface StreamHandle {
    fun onItem(value: JsonElement) {}
    fun onUplinkEnd() {}
    fun onCancel()
}

/** One `/api/remote.mux` WebSocket: its streams by id. */
private class MuxConnection(private val state: HarnessState) : WebSocketListener() {
    private val streams = ConcurrentHashMap<String, Pair<StreamSink, StreamHandle>>()

    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame = runCatching { parseObject(text) }.getOrNull() ?: return
        val id = frame.str("streamId") ?: return
        when (frame.str("type")) {
            "open" -> {
                val sink = StreamSink(webSocket, id) { streams.remove(id) }
                val endpoint = frame.str("endpoint").orEmpty()
                val open = state.streams[endpoint]
                if (open == null) {
                    sink.error("gateway/definition-unavailable", "no stream $endpoint")
                    return
                }
                try {
                    val handle = open(frame.objOrNull("payload") ?: JsonObject(emptyMap()), sink)
                    // A stream its handler already ended is not kept.
                    streams[id] = sink to handle
                    if (sink.closed) streams.remove(id)
                } catch (failure: RpcFailure) {
                    sink.error(failure.code, failure.message.orEmpty(), failure.details)
                }
            }
            "item" -> streams[id]?.second?.onItem(frame["value"] ?: kotlinx.serialization.json.JsonNull)
            "end" -> streams[id]?.second?.onUplinkEnd()
            "cancel" -> streams.remove(id)?.let { (sink, handle) ->
                sink.close()
                handle.onCancel()
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        dropAll()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropAll()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropAll()

    private fun dropAll() {
        streams.keys.toList().forEach { id ->
            streams.remove(id)?.let { (sink, handle) ->
                sink.close()
                handle.onCancel()
            }
        }
    }
}
