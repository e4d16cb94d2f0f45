/*
 * Stand-in for the coding-agent harness, NOT part of the app. It exists because this machine has no
 * harness: it serves the app's protocol (as the app's own client in core/wire speaks it) on
 * 127.0.0.1 from in-memory state and a real workspace folder.
 *
 *   java -cp ... com.cynoren.dshmobile.stubs.StubHarnessKt <port> <workspace folder> [sign-in]
 *
 * With "sign-in" it wants a signed-in client, as a harness on the phone does: it prints a one-time
 * token, POST /api/auth/session {"token"} trades it for a session cookie (Set-Cookie), and every other
 * /api request without that cookie is answered 401.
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
        System.err.println("usage: StubHarnessKt <port> <workspace folder> [sign-in]")
        kotlin.system.exitProcess(2)
    }
    val harness = StubHarness(folder, signIn = args.getOrNull(2) == "sign-in").start(port)
    println("stand-in harness on ${harness.url}, workspace ${folder.canonicalPath}")
    harness.onSignInToken = { println("sign-in token: $it") }
    val stop = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { harness.shutdown(); stop.countDown() })
    stop.await()
}

/** The stand-in harness: an HTTP server on 127.0.0.1 in front of [state]; with [signIn] it wants signed-in clients. */
class StubHarness(workspace: File, home: String = System.getProperty("user.home") ?: "/", private val signIn: Boolean = false) {
    val state = HarnessState(workspace.canonicalFile, home)
    private val server = MockWebServer()
    private val random = java.security.SecureRandom()
    private val cookies = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** The one-time sign-in token in force (with [signIn]); a new one replaces it once used. */
    @Volatile
    var signInToken: String = newToken()
        private set

    /** Told each new sign-in token. */
    var onSignInToken: (String) -> Unit = {}
        set(value) {
            field = value
            if (signIn) value(signInToken)
        }

    val port: Int get() = server.port
    val url: String get() = "http://127.0.0.1:$port"

    /** Listens on [port] of 127.0.0.1 (0: any free port). */
    fun start(port: Int = 0): StubHarness {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        // MockWebServer allows reuse of the address only for a port named, so one is named: stopped, the
        // harness starts again on its port at once (not after its closed connections' TIME-WAIT).
        server.start(InetAddress.getByName("127.0.0.1"), port.takeIf { it != 0 } ?: java.net.ServerSocket(0).use { it.localPort })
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

    private fun newToken(): String = (0 until 8).map { "0123456789abcdefghjkmnpqrstuvwxyz"[random.nextInt(33)] }.joinToString("")

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return notFound()
        if (signIn && url.encodedPath == SIGN_IN_PATH && request.method == "POST") return signIn(request.body.readUtf8())
        if (signIn && request.getHeader("Cookie").orEmpty().split(';').none { it.trim() in cookies }) {
            return MockResponse().setResponseCode(401).setHeader("Content-Type", "application/json")
                .setBody(obj("error" to "unauthenticated", "message" to "sign in with the token the harness printed").toString())
        }
        return when {
            url.encodedPath == "/api/rpc" && request.method == "POST" -> rpc(request.body.readUtf8())
            url.encodedPath == "/api/session/uploadFileBinary" && request.method == "POST" ->
                jsonResponse(resultOf { state.upload(url.queryParameter("sessionId"), url.queryParameter("name"), request.body.readByteArray()) })
            url.encodedPath == "/api/remote.mux" -> MockResponse().withWebSocketUpgrade(MuxConnection(state))
            else -> notFound()
        }
    }

    /** Trades the one-time token for a session cookie. */
    private fun signIn(body: String): MockResponse = synchronized(this) {
        val token = runCatching { parseObject(body).str("token") }.getOrNull()?.trim()
        if (token == null || token != signInToken) {
            return MockResponse().setResponseCode(401).setHeader("Content-Type", "application/json")
                .setBody(obj("error" to "invalid-token", "message" to "wrong or spent sign-in token").toString())
        }
        val cookie = "dsh_session=" + okio.ByteString.of(*ByteArray(18).also(random::nextBytes)).base64Url()
        cookies += cookie
        signInToken = newToken()
        onSignInToken(signInToken)
        MockResponse().setHeader("Set-Cookie", "$cookie; Path=/; HttpOnly").setHeader("Content-Type", "application/json").setBody("{}")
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

/** Where a signed-in client trades its token for a cookie. */
private const val SIGN_IN_PATH = "/api/auth/session"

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
