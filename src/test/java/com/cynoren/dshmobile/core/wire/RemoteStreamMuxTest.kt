/*
 * Exercises RemoteStreamMux against a MockWebServer that upgrades one request to a WebSocket. The
 * peer helper installs a listener that parses every text frame the mux sends and keeps it in
 * opened for later assertions. On an open frame it calls the test's reply with that frame's
 * streamId, so replies reach the right stream. The tests cover a stream that yields items and
 * ends, an error frame that surfaces as a non-carrier RemoteStreamException, and a socket closed
 * mid-stream that fails the open stream as a carrier error with STREAM_CARRIER_LOST.
 */
package com.cynoren.dshmobile.core.wire

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class RemoteStreamMuxTest {
    private val server = MockWebServer()
    /**
     * Every frame the peer receives, in arrival order. It is filled on OkHttp's WebSocket thread,
     * so a blocking queue lets the test poll it with a timeout.
     */
    private val opened = LinkedBlockingQueue<JsonObject>()

    /** A peer that answers every open with [reply] (its stream id given), and records the frames it gets. */
    private fun peer(reply: (WebSocket, String) -> Unit): RemoteStreamMux {
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = wireJson.parseToJsonElement(text).jsonObject
                opened.add(frame)
                // Frames of any other type are only recorded, never answered.
                if (frame["type"]!!.jsonPrimitive.content == "open") reply(webSocket, frame["streamId"]!!.jsonPrimitive.content)
            }
        }))
        server.start()
        return RemoteStreamMux(OkHttpClient(), server.url("/").toString())
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun streamOpensDeliversItemsAndEnds() = runBlocking {
        val mux = peer { socket, id ->
            socket.send("""{"type":"item","streamId":"$id","value":{"n":1}}""")
            socket.send("""{"type":"item","streamId":"$id","value":{"n":2}}""")
            socket.send("""{"type":"end","streamId":"$id"}""")
        }

        // toList completes only once the end frame arrives; the timeout turns a hang into a
        // failure instead of a stuck test.
        val items = withTimeout(10_000) {
            mux.openStream("session/follow", buildJsonObject { put("sessionId", JsonPrimitive("s1")) }).toList()
        }

        assertEquals(listOf(1, 2), items.map { it.jsonObject["n"]!!.jsonPrimitive.content.toInt() })
        // The open frame was recorded on the peer's thread, so it is polled with a wait rather
        // than read directly.
        val open = opened.poll(5, TimeUnit.SECONDS)!!
        assertEquals("session/follow", open["endpoint"]!!.jsonPrimitive.content)
        assertEquals("s1", open["payload"]!!.jsonObject["sessionId"]!!.jsonPrimitive.content)
        // The mux connects at the fixed path /api/remote.mux under the given origin.
        assertEquals("/api/remote.mux", server.takeRequest().path)
    }

    @Test
    fun errorFrameSurfacesAsRemoteStreamException() = runBlocking {
        val mux = peer { socket, id ->
            socket.send("""{"type":"error","streamId":"$id","error":{"code":"gateway/arguments-invalid","message":"bad path"}}""")
        }

        try {
            // If toList returns normally, fail throws an AssertionError, which the catch below
            // does not intercept, so the test fails.
            withTimeout(10_000) { mux.openStream("workspaceFiles/changes").toList() }
            fail("the stream should fail")
        } catch (e: RemoteStreamException) {
            assertEquals("gateway/arguments-invalid", e.error.code)
            assertEquals("bad path", e.message)
            // carrier is false because the failure came from the peer's error frame, not from the
            // connection.
            assertFalse(e.carrier)
        }
    }

    @Test
    fun lostConnectionFailsOpenStreamsAsCarrierErrors() = runBlocking {
        val mux = peer { socket, id ->
            socket.send("""{"type":"item","streamId":"$id","value":1}""")
            socket.close(1001, "going away")
        }
        // open gives a handle that is read one value at a time with receive, unlike openStream's
        // flow.
        val stream = mux.open("\$events")

        val error = withTimeout(10_000) {
            assertEquals(JsonPrimitive(1), stream.receive())
            // The second receive comes after the close with code 1001 and must throw; runCatching
            // captures that exception so it can be checked after the timeout block.
            runCatching { stream.receive() }.exceptionOrNull()
        }

        assertTrue(error is RemoteStreamException && error.carrier)
        assertEquals(STREAM_CARRIER_LOST, (error as RemoteStreamException).error.code)
    }
}
