/*
 * Checks how EventFold turns a session's event log into transcript nodes, and how
 * AssistantLiveState lays uncommitted streamed text over that log until the committed event
 * arrives. Helpers build SessionEventEnvelopes from JSON text. The tests cover node order, running
 * state, gaps, paging through EventFold.Incremental and surface replacements.
 */
package com.cynoren.dshmobile.core.session

import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.dto.SessionFollowFrame
import com.cynoren.dshmobile.core.wire.dto.SessionFollowFrameSerializer
import com.cynoren.dshmobile.core.wire.wireJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EventFoldTest {
    /**
     * Data and the optional surfaceOp are parsed with wireJson, so a malformed JSON argument fails
     * the test as soon as the envelope is built.
     */
    private fun event(seq: Long, type: String, data: String, surfaceOp: String? = null, sources: List<Long> = emptyList()) =
        SessionEventEnvelope(seq, type, wireJson.parseToJsonElement(data), surfaceOp = surfaceOp?.let(wireJson::parseToJsonElement), sourceEventSeqs = sources)

    private fun user(seq: Long, text: String, extra: String = "") =
        event(seq, "user/message", """{"message":{"content":[{"type":"text","text":"$text"}]}$extra}""")

    /**
     * Puts a reasoning part before the text part and sets the message id to m plus seq. This lets
     * checks see that plainText holds only the text part and which event a node came from.
     */
    private fun assistant(seq: Long, text: String, turn: Int = 1, step: Int = 1) = event(
        seq, "assistant/message",
        """{"turn":$turn,"step":$step,"message":{"id":"m$seq","content":[{"type":"reasoning","text":"hm"},{"type":"text","text":"$text"}]}}""",
    )

    /**
     * Throws ClassCastException if the JSON decodes to any follow frame other than an assistant
     * stream.
     */
    private fun streamFrame(json: String) =
        (decodeFromJsonElement(SessionFollowFrameSerializer, wireJson.parseToJsonElement(json)) as SessionFollowFrame.AssistantStream).frame

    @Test
    fun turnFoldsIntoUserToolCallResultAndAssistantNodes() {
        val log = listOf(
            user(1, "fix it"),
            event(2, "turn/start", """{"turn":1}"""),
            event(3, "tool/call", """{"turn":1,"step":1,"callId":"c1","name":"edit","arguments":"{\"path\":\"a.kt\"}"}"""),
            event(4, "tool/result", """{"turn":1,"step":1,"message":{"toolCallId":"c1","content":[{"type":"text","text":"ok"}]},"error":{"name":"x","code":"failed"}}"""),
            assistant(5, "Done."),
        )
        val snapshot = EventFold("s1").fold(log)
        // Dropping OtherNode entries leaves only seqs 1, 3, 4 and 5, so the turn/start at seq 2
        // has no node of its own here.
        val nodes = snapshot.nodes.filterNot { it is OtherNode }
        assertEquals(listOf(1L, 3L, 4L, 5L), nodes.map { it.seq })
        assertEquals("fix it", (nodes[0] as UserMessageNode).previewText)
        assertEquals("c1", (nodes[1] as ToolCallNode).callId)
        val result = nodes[2] as ToolResultNode
        assertEquals("c1", result.callId)
        // The result counts as an error because its data carries an error object, even though its
        // content text is ok.
        assertTrue(result.isError)
        val answer = nodes[3] as AssistantMessageNode
        assertEquals("Done.", answer.plainText)
        assertEquals("m5", answer.messageId)
        // A turn/start with no matching turn/end keeps the snapshot running.
        assertTrue(snapshot.running)
        assertFalse(snapshot.blank)

        val ended = EventFold("s1").fold(log + event(6, "turn/end", """{"turn":1,"reason":"completed"}"""))
        assertFalse(ended.running)
    }

    @Test
    fun assistantStreamsThenIsReplacedByItsCommittedMessage() {
        val log = mutableListOf(user(1, "hi"), event(2, "turn/start", """{"turn":1}"""))
        val live = AssistantLiveState()
        live.accept(streamFrame("""{"type":"assistant-stream","frame":{"type":"start","attemptId":"a","revision":1,"startedAfterSeq":2,"turn":1,"step":1}}"""))
        for ((index, text) in listOf(0 to "Hel", 1 to "lo", 1 to "lo")) {
            live.accept(streamFrame("""{"type":"assistant-stream","frame":{"type":"chunk","attemptId":"a","revision":1,"index":$index,"time":0,"chunk":{"type":"text","text":"$text"}}}"""))
        }
        // The transient envelopes from the live state are folded after the durable log, so the
        // streamed reply is the last node.
        val streaming = EventFold("s1").fold(log, live.transientEnvelopes()).nodes.last() as AssistantMessageNode
        assertTrue(streaming.streaming)
        // The repeated chunk 1 is dropped.
        assertEquals("Hello", streaming.plainText)

        live.accept(streamFrame("""{"type":"assistant-stream","frame":{"type":"end","attemptId":"a","revision":2,"index":2,"outcome":{"kind":"committed","eventType":"assistant/message","seq":3}}}"""))
        // Until the committed event arrives the streamed text stays.
        assertEquals(1, live.transientEnvelopes().size)
        log += assistant(3, "Hello")
        // Reporting the durable assistant/message at seq 3 for turn 1, step 1 retires the streamed
        // attempt. The fold then holds a single assistant node, the committed one.
        live.acceptDurable("assistant/message", 1, 1, 3, null)
        val assistants = EventFold("s1").fold(log, live.transientEnvelopes()).nodes.filterIsInstance<AssistantMessageNode>()
        assertEquals(1, assistants.size)
        assertFalse(assistants.single().streaming)
        assertEquals("m3", assistants.single().messageId)
    }

    @Test
    fun gapsAndLastSeqFollowTheLog() {
        // The seqs 1, 2 and then 5 skip 3 and 4, which sets hasGaps. lastSeq is the highest seq,
        // and an empty log gives -1.
        val gapped = EventFold("s1").fold(listOf(user(1, "a"), assistant(2, "b"), user(5, "c")))
        assertTrue(gapped.hasGaps)
        assertEquals(5L, gapped.lastSeq)
        val whole = EventFold("s1").fold(listOf(user(1, "a"), assistant(2, "b"), user(3, "c")))
        assertFalse(whole.hasGaps)
        assertEquals(-1L, EventFold("s1").fold(emptyList()).lastSeq)
    }

    @Test
    fun olderHistoryFoldsInFrontAndNewEventsKeepHasMore() {
        val newer = listOf(user(10, "newer"), assistant(11, "reply"))
        val older = listOf(user(8, "older"), assistant(9, "first reply"))
        // hasMore is set by hand, as for a page that still has older history to fetch.
        val page = EventFold("s1").fold(older + newer).copy(hasMore = true)
        assertEquals(listOf(8L, 9L, 10L, 11L), page.nodes.map { it.seq })

        // Incremental continues from an existing snapshot. It returns a new snapshot for each
        // applied event, or null when the event is already folded.
        val incremental = EventFold.Incremental(page, "s1")
        // A replayed event changes nothing.
        assertNull(incremental.apply(assistant(11, "reply")))
        val next = incremental.apply(user(12, "more"))!!
        assertEquals(12L, next.lastSeq)
        assertEquals("more", (next.nodes.last() as UserMessageNode).previewText)
        // hasMore carries over from the starting page.
        assertTrue(next.hasMore)
    }

    @Test
    fun surfaceReplacementsStayOffTheTranscriptExceptRewinds() {
        val replace = """{"kind":"replace"}"""
        // The compaction summary at seq 3 replaces seqs 1 and 2 through a replace surfaceOp. The
        // rewind user message at seq 4 replaces seq 3 and carries a dsh-rewind source.
        val log = listOf(
            user(1, "a"),
            assistant(2, "b"),
            event(3, "compaction/summary", """{"text":"summary of a and b"}""", replace, listOf(1, 2)),
            user(4, "again", extra = ""","source":{"kind":"dsh-rewind"}""").copy(surfaceOp = wireJson.parseToJsonElement(replace), sourceEventSeqs = listOf(3)),
        )
        val snapshot = EventFold("s1").fold(log)
        // Only the rewind reaches both the transcript and surfaceEvents. The summary at seq 3
        // stays off the transcript, while the replaced seqs 1 and 2 remain on it.
        assertEquals(listOf(1L, 2L, 4L), snapshot.nodes.map { it.seq })
        assertEquals(REWIND_SOURCE_KIND, (snapshot.nodes.last() as UserMessageNode).sourceKind)
        assertEquals(listOf(4L), snapshot.surfaceEvents.map { it.seq })
    }
}
