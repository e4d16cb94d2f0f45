/*
 * Runs an HTTP server on the loopback address that answers the app's RPC posts and upgrades the
 * mux path to a WebSocket; every other path gets 404. start() installs the dispatcher and binds
 * the port, and it must come before port is read or clients connect. Each WebSocket the server
 * accepts is recorded in sockets so that dropStreams and shutdown can close it from the server
 * side.
 */
package com.cynoren.dshmobile.connection

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * A harness on 127.0.0.1 for the connection tests: answers `host/describe` on POST /api/rpc and
 * opens `$events` streams on the /api/remote.mux WebSocket with a "ready" frame.
 */
class TestHarness(private val home: String = "/home/tester") {
    val server = MockWebServer()
    /**
     * onOpen adds to this list on OkHttp's WebSocket threads while dropStreams may iterate it from
     * the test thread. A copy-on-write list lets both happen without a
     * ConcurrentModificationException.
     */
    val sockets = CopyOnWriteArrayList<WebSocket>()

    val port: Int get() = server.port

    fun start(): TestHarness {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/rpc" -> rpc(request.body.readUtf8())
                "/api/remote.mux" -> MockResponse().withWebSocketUpgrade(Mux())
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the system choose a free port, which the port property then reports.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Closes every stream connection from the harness's side, as a harness restart would. */
    fun dropStreams() = sockets.forEach { it.close(1001, "going away") }

    fun shutdown() {
        // Streams are closed first so that clients get a close frame rather than only a dropped
        // connection.
        dropStreams()
        server.shutdown()
    }

    private fun rpc(body: String): MockResponse {
        val request = Json.parseToJsonElement(body).jsonObject
        // The request's rpcId is echoed into the reply. getValue throws if rpcId or method is
        // absent from the body.
        val rpcId = request.getValue("rpcId").jsonPrimitive.content
        val result = if (request.getValue("method").jsonPrimitive.content == HOST_DESCRIBE_METHOD) {
            """{"ok":true,"value":{"home":"$home"}}"""
        } else {
            """{"ok":false,"error":{"code":"gateway/invocation-unavailable","message":"unknown method"}}"""
        }
        return MockResponse()
            .setHeader("Content-Type", "application/json")
            .setBody("""{"type":"server-response","rpcId":"$rpcId","result":$result}""")
    }

    private inner class Mux : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Completes the close handshake that the client starts, using the normal code 1000.
            webSocket.close(1000, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = Json.parseToJsonElement(text).jsonObject
            // The escaped dollar sign makes a literal endpoint name rather than a template. Every
            // other frame is ignored and gets no reply.
            if (frame.getValue("type").jsonPrimitive.content == "open" && frame.getValue("endpoint").jsonPrimitive.content == "\$events") {
                val id = frame.getValue("streamId").jsonPrimitive.content
                webSocket.send("""{"type":"item","streamId":"$id","value":{"type":"ready","clientId":"c1","host":{"home":"$home"}}}""")
            }
        }
    }
}
