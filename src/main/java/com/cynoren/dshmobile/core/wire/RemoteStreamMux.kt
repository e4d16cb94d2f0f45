/*
 * Multiplexes many streams over one lazily dialled OkHttp WebSocket, keyed by stream id. open
 * registers an unbounded inbox channel under the lock, dials when no socket exists and sends an
 * open frame; the Listener decodes server frames and routes items, errors and ends into the
 * matching inbox, which MuxStream.receive drains. The lock guards the socket, the stream map and
 * the id counter together, while channels are closed outside it. When a socket closes or fails,
 * drop detaches it and fails every inbox with a carrier error, so the next open dials afresh.
 */
package com.cynoren.dshmobile.core.wire

import com.cynoren.dshmobile.core.wire.dto.REMOTE_STREAM_MUX_PATH
import com.cynoren.dshmobile.core.wire.dto.RemoteStreamClientMessage
import com.cynoren.dshmobile.core.wire.dto.RemoteStreamClientMessageSerializer
import com.cynoren.dshmobile.core.wire.dto.RemoteStreamServerMessage
import com.cynoren.dshmobile.core.wire.dto.RemoteStreamServerMessageSerializer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Code of the carrier error every open stream fails with when the stream connection drops. */
const val STREAM_CARRIER_LOST = "remote-stream/disconnected"

/**
 * All of a host's streams over one WebSocket at `GET {baseUrl}/api/remote.mux`
 * ([REMOTE_STREAM_MUX_PATH]); every text message is one JSON frame, every frame names its stream.
 *
 * Client -> server:
 * - `{"type":"open","streamId":"s1","endpoint":"session/follow","payload":{...}}` opens a stream
 *   (stream ids are "s1", "s2", ... per connection of this client);
 * - `{"type":"item","streamId":"s1","value":...}` sends one uplink value (duplex streams, e.g. a terminal);
 * - `{"type":"end","streamId":"s1"}` ends the uplink;
 * - `{"type":"cancel","streamId":"s1"}` closes the stream from this side.
 *
 * Server -> client:
 * - `{"type":"item","streamId":"s1","value":...}` one value of the stream;
 * - `{"type":"error","streamId":"s1","error":{"code","message","details"}}` ends it with an error;
 * - `{"type":"end","streamId":"s1"}` ends it.
 *
 * The socket is dialled with the first stream. When it fails or closes, every open stream fails
 * with a [RemoteStreamException] whose `carrier` is true, and the next open dials again.
 */
class RemoteStreamMux(
    private val client: OkHttpClient,
    private val baseUrl: String,
) {
    /**
     * Guards socket, streams and lastStreamId; listener callbacks run on OkHttp's threads, so
     * every read or write of these three goes through it.
     */
    private val lock = Any()
    /**
     * Null before the first open and again after drop; drop compares a callback's socket against
     * it by identity to tell the live socket from a stale one.
     */
    private var socket: WebSocket? = null
    /**
     * One inbox per live stream id; an entry leaves on an end or error frame, on cancel or on
     * drop, and isOpen tests membership here.
     */
    private val streams = HashMap<String, Channel<JsonElement>>()
    /**
     * Never reset, so ids keep counting across redials: the third open of this mux gets "s3" even
     * on a fresh socket.
     */
    private var lastStreamId = 0L

    /** Opens a stream on [endpoint]; the caller reads it to its end or cancels it. */
    fun open(endpoint: String, args: JsonObject = JsonObject(emptyMap())): RemoteStream {
        // Unlimited, so the listener's trySend neither suspends nor drops an item while the reader
        // is slow.
        val inbox = Channel<JsonElement>(Channel.UNLIMITED)
        val (id, webSocket) = synchronized(lock) {
            val id = "s${++lastStreamId}"
            streams[id] = inbox
            // The inbox is registered before the open frame is sent, so an item arriving right
            // after the open always finds its id.
            id to (socket ?: dial().also { socket = it })
        }
        // Sent outside the lock; OkHttp queues the message until the dialled socket's handshake
        // completes.
        webSocket.send(frame(RemoteStreamClientMessage.Open(streamId = id, endpoint = endpoint, payload = args)))
        return MuxStream(id, webSocket, inbox)
    }

    /** The values of a stream on [endpoint]; the flow completes at its end, and leaving it early cancels the stream. */
    fun openStream(endpoint: String, args: JsonObject = JsonObject(emptyMap())): Flow<JsonElement> = flow {
        val stream = open(endpoint, args)
        try {
            // A null from receive is the stream's end and breaks the loop; a RemoteStreamException
            // propagates out of the flow.
            while (true) emit(stream.receive() ?: break)
        } finally {
            // Runs on end, error and early exit alike; after an end or error the id is already
            // removed, so no cancel frame goes out.
            stream.cancel()
        }
    }

    /** Closes the connection; open streams fail as when it drops. */
    fun close() {
        val webSocket = synchronized(lock) { socket } ?: return
        // Failing the streams first also clears socket, so the listener's later close callbacks
        // for this socket return early in drop.
        drop(webSocket, "stream connection closed")
        webSocket.close(1000, null)
    }

    private fun dial(): WebSocket =
        client.newWebSocket(Request.Builder().url(baseUrl.trimEnd('/') + REMOTE_STREAM_MUX_PATH).build(), Listener())

    private fun frame(message: RemoteStreamClientMessage): String =
        wireJson.encodeToString(RemoteStreamClientMessageSerializer, message)

    /** Fails every stream of [webSocket] once it is gone; a late notice from an older socket changes nothing. */
    private fun drop(webSocket: WebSocket, reason: String) {
        val orphans = synchronized(lock) {
            // A notice from a socket already replaced or dropped returns here, leaving the streams
            // of the newer socket untouched.
            if (socket !== webSocket) return
            socket = null
            streams.values.toList().also { streams.clear() }
        }
        // One exception is shared by all orphans; carrier = true tells it apart from a server
        // error frame.
        val failure = RemoteStreamException(RpcError(STREAM_CARRIER_LOST, reason), carrier = true)
        // Closed outside the lock; each reader's receive then throws this failure.
        orphans.forEach { it.close(failure) }
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // A frame this version can't read is skipped rather than ending every stream.
            val message = runCatching { wireJson.decodeFromString(RemoteStreamServerMessageSerializer, text) }.getOrNull() ?: return
            // A frame for an unknown or already finished stream id finds no inbox and is ignored;
            // an item without a value arrives as JsonNull.
            when (message) {
                is RemoteStreamServerMessage.Item ->
                    synchronized(lock) { streams[message.streamId] }?.trySend(message.value ?: JsonNull)
                is RemoteStreamServerMessage.Error ->
                    synchronized(lock) { streams.remove(message.streamId) }
                        ?.close(RemoteStreamException(message.error, carrier = false))
                is RemoteStreamServerMessage.End ->
                    synchronized(lock) { streams.remove(message.streamId) }?.close()
            }
        }

        /**
         * The server began closing: fail the streams now and answer with a normal close.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            drop(webSocket, "stream connection closed: $code $reason".trim())
            webSocket.close(1000, null)
        }

        /**
         * Repeats drop; after onClosing or close() it returns early because socket no longer
         * matches.
         */
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            drop(webSocket, "stream connection closed: $code $reason".trim())
        }

        /**
         * The failure's message, or its string form when it has none, becomes the carrier error's
         * message.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            drop(webSocket, t.message ?: t.toString())
        }
    }

    private inner class MuxStream(
        private val id: String,
        private val webSocket: WebSocket,
        private val inbox: Channel<JsonElement>,
    ) : RemoteStream {
        /** The next value, null at the stream's end; an error frame or a lost connection is thrown as [RemoteStreamException]. */
        override suspend fun receive(): JsonElement? {
            // A channel closed by drop or an error frame carries a cause, rethrown here; one
            // closed by an end frame or cancel yields null once buffered values are read.
            val result = inbox.receiveCatching()
            result.exceptionOrNull()?.let { throw it }
            return result.getOrNull()
        }

        override fun cancel() {
            // Removal under the lock decides whether this call still owns the stream, so a second
            // cancel, or one after an end, sends no frame.
            val open = synchronized(lock) { streams.remove(id) != null }
            inbox.close()
            if (open) webSocket.send(frame(RemoteStreamClientMessage.Cancel(streamId = id)))
        }

        /**
         * False once the stream is no longer registered or when OkHttp's send returns false.
         */
        override fun send(value: JsonElement): Boolean =
            isOpen() && webSocket.send(frame(RemoteStreamClientMessage.Item(streamId = id, value = value)))

        /**
         * Does nothing once the stream has ended, failed or been cancelled.
         */
        override fun endUplink() {
            if (isOpen()) webSocket.send(frame(RemoteStreamClientMessage.End(streamId = id)))
        }

        private fun isOpen(): Boolean = synchronized(lock) { id in streams }
    }
}
