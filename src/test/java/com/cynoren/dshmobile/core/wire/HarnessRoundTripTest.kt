/*
 * Runs DshApiClient and RemoteStreamMux against StubHarness on a temporary folder: the test lists
 * sessions, creates one, and then follows it while prompting. followTurn collects session/follow
 * frames on an IO coroutine into a channel and seeds AssistantLiveState from the first snapshot.
 * It then sends the prompt and refolds the log with the live transient envelopes on each stream
 * frame until turn/end arrives.
 */
package com.cynoren.dshmobile.core.wire

import com.cynoren.dshmobile.core.session.AssistantLiveState
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.session.EventFold
import com.cynoren.dshmobile.core.session.SessionEventEnvelope
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.core.wire.dto.PromptContentPart
import com.cynoren.dshmobile.core.wire.dto.SessionAddress
import com.cynoren.dshmobile.core.wire.dto.SessionCreateRequest
import com.cynoren.dshmobile.core.wire.dto.SessionFollowFrame
import com.cynoren.dshmobile.core.wire.dto.SessionFollowFrameSerializer
import com.cynoren.dshmobile.core.wire.dto.SessionFollowRequest
import com.cynoren.dshmobile.core.wire.dto.SessionHistoryRecord
import com.cynoren.dshmobile.core.wire.dto.SessionListRequest
import com.cynoren.dshmobile.core.wire.dto.SessionListValue
import com.cynoren.dshmobile.core.wire.dto.SessionPromptRequest
import com.cynoren.dshmobile.core.wire.dto.SessionPromptValue
import com.cynoren.dshmobile.stubs.StubHarness
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The app's own RPC client and stream multiplexer against the stand-in harness of stubs/ on 127.0.0.1. */
class HarnessRoundTripTest {
    /**
     * Gives each test a fresh root for StubHarness, which JUnit removes afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var harness: StubHarness
    /**
     * One client serves both the RPC transport and the mux.
     */
    private val http = OkHttpClient()
    private lateinit var api: DshApiClient
    private lateinit var mux: RemoteStreamMux

    @Before
    fun start() {
        harness = StubHarness(folder.root).start()
        api = DshApiClient(OkHttpRpcTransport(http, harness.url))
        mux = RemoteStreamMux(http, harness.url)
    }

    @After
    fun stop() {
        mux.close()
        harness.shutdown()
    }

    private suspend fun sessionIds(): List<String> =
        featureValue(api.call("session/list", requestOf(SessionListRequest.serializer(), SessionListRequest()), SessionListValue.serializer()))
            .items.map { it.sessionId }

    /**
     * The first request argument is r- plus the text's hashCode, so the same text always gives the
     * same value.
     */
    private suspend fun prompt(sessionId: String, text: String): SessionPromptValue =
        featureValue(
            api.call(
                "session/prompt",
                requestOf(SessionPromptRequest.serializer(), SessionPromptRequest("r-${text.hashCode()}", sessionId, "prompt", listOf(PromptContentPart.Text(text)))),
                SessionPromptValue.serializer(),
            ),
        )

    /**
     * Follows [sessionId] from its snapshot, sends [text] once the snapshot is in, and folds what
     * arrives until the turn ends; also tells whether a streaming (uncommitted) reply was seen.
     */
    private fun followTurn(sessionId: String, text: String): Pair<ConversationSnapshot, Boolean> = runBlocking {
        // Setting assistantStream to true asks for the assistant-stream frames that show the reply
        // before it commits.
        val request = SessionFollowRequest(SessionAddress.Session(sessionId = sessionId), maxMessages = 200, assistantStream = true)
        // The channel is unbounded, so the collector's send never suspends while the test is busy
        // with a prompt call.
        val frames = Channel<SessionFollowFrame>(Channel.UNLIMITED)
        val follow = launch(Dispatchers.IO) {
            mux.openStream("session/follow", buildJsonObject { put("request", encodeToJsonElement(SessionFollowRequest.serializer(), request)) })
                .collect { frames.send(decodeFromJsonElement(SessionFollowFrameSerializer, it)) }
        }
        val live = AssistantLiveState()
        val events = ArrayList<SessionEventEnvelope>()
        var sawStreaming = false
        // Fails the test if no turn/end arrives within 20 seconds.
        withTimeout(20_000) {
            // The first frame must be the snapshot, and the cast throws otherwise.
            val snapshot = frames.receive() as SessionFollowFrame.Snapshot
            live.seed(snapshot.assistantStream)
            // Prompting only after the snapshot is in means the turn's events come as later frames
            // rather than inside the snapshot.
            assertTrue(prompt(sessionId, text).accepted)
            while (true) {
                when (val frame = frames.receive()) {
                    is SessionFollowFrame.Entry -> {
                        // Entries here are expected to carry events, and any other record fails
                        // the cast.
                        val event = (frame.record as SessionHistoryRecord.Event).event
                        events += SessionEventEnvelope(event.seq.toLong(), event.type, event.data, event.time)
                        val data = event.data as? kotlinx.serialization.json.JsonObject
                        // turn and step are read from the event data when they are integers and
                        // are passed as null otherwise, so the live state can retire a matching
                        // stream.
                        live.acceptDurable(event.type, (data?.get("turn") as? JsonPrimitive)?.intOrNull, (data?.get("step") as? JsonPrimitive)?.intOrNull, event.seq.toLong(), null)
                        if (event.type == "turn/end") break
                    }
                    is SessionFollowFrame.AssistantStream -> {
                        live.accept(frame.frame)
                        // Each stream frame refolds the whole log with the transient envelopes.
                        // Only a streaming assistant node that already has text counts as a seen
                        // stream.
                        val nodes = EventFold(sessionId).fold(events, live.transientEnvelopes()).nodes
                        if (nodes.any { it is AssistantMessageNode && it.streaming && it.plainText.isNotEmpty() }) sawStreaming = true
                    }
                    is SessionFollowFrame.Snapshot -> Unit
                }
            }
        }
        // runBlocking waits for its children, so the collector is cancelled before the result is
        // returned.
        follow.cancel()
        EventFold(sessionId).fold(events, live.transientEnvelopes()) to sawStreaming
    }

    @Test
    fun listsCreatesPromptsAndFollowsTheStreamedReply() = runBlocking {
        // A fresh harness has no sessions.
        assertEquals(emptyList<String>(), sessionIds())
        val created = featureValue(api.sessionCreate(SessionCreateRequest()))
        assertEquals(listOf(created.sessionId), sessionIds())

        val (conversation, sawStreaming) = followTurn(created.sessionId, "Hello harness")

        assertTrue("the reply streamed before it was committed", sawStreaming)
        assertEquals("Hello harness", conversation.nodes.filterIsInstance<UserMessageNode>().single().previewText)
        val reply = conversation.nodes.filterIsInstance<AssistantMessageNode>().single()
        assertFalse(reply.streaming)
        // The reply must contain the prompt text, and the reply text doubles as the failure
        // message.
        assertTrue(reply.plainText, reply.plainText.contains("Hello harness"))
        assertFalse(conversation.running)
    }
}
