/*
 * Tracks at most one streamed assistant attempt and exposes it as a transient event for display.
 * Stream frames arrive through accept and durable log events through acceptDurable. seed resets
 * the state from a snapshot. Frames then move the revision forward and build the attempt chunk by
 * chunk, while durable events record the highest seq seen and end the attempt once it is
 * superseded. transientEnvelopes renders whatever attempt remains. The state is plain mutable
 * fields with no locking.
 */
package com.cynoren.dshmobile.core.session

import com.cynoren.dshmobile.core.wire.dto.AssistantAttemptData
import com.cynoren.dshmobile.core.wire.dto.AssistantStreamOutcome
import com.cynoren.dshmobile.core.wire.dto.SessionAssistantStreamBaseline
import com.cynoren.dshmobile.core.wire.dto.SessionAssistantStreamFrame
import com.cynoren.dshmobile.core.wire.encodeToJsonElement
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * The assistant message being streamed in a session, kept apart from the durable log until its
 * committed event arrives.
 *
 * Frames older than the newest revision seen are stale and ignored; chunks are taken only in index
 * order, so a repeated chunk is dropped. The attempt ends when it is abandoned, when the durable
 * event it was committed as (or the assistant message of its turn and step) arrives, when its turn
 * ends, or when a durable event replaces the surface it was streamed on.
 */
class AssistantLiveState {
    /**
     * committedSeq is set once the stream ends as committed; the attempt then waits for a durable
     * event at or past that seq.
     */
    private class Attempt(
        val attemptId: String,
        val startedAfterSeq: Long,
        val turn: Int,
        val step: Int,
        var nextIndex: Int,
        val chunks: MutableList<JsonElement>,
        var committedSeq: Long? = null,
    )

    /**
     * Int.MIN_VALUE lets the first frame be accepted whatever its revision.
     */
    private var revision = Int.MIN_VALUE
    private var attempt: Attempt? = null
    /**
     * -1 means no durable event has been seen yet, so any committed seq of 0 or more counts as
     * ahead of it.
     */
    private var lastDurableSeq = -1L

    /** Starts over from a snapshot's stream state: its attempt, if any, with the chunks so far. */
    fun seed(baseline: SessionAssistantStreamBaseline?) {
        revision = baseline?.revision ?: Int.MIN_VALUE
        // The snapshot's chunks are copied into a new list and its nextIndex is kept, so the next
        // Chunk frame must carry that index.
        attempt = baseline?.attempt?.let {
            Attempt(it.attemptId, it.startedAfterSeq.toLong(), it.turn, it.step, it.nextIndex, it.stream.toMutableList())
        }
    }

    /** Tells the state that the durable event [seq] of [type] (for [turn] and [step]) has arrived. */
    fun acceptDurable(type: String, turn: Int?, step: Int?, seq: Long, surfaceOp: JsonElement?) {
        // Recorded before the early returns, so End can compare against it even when no attempt is
        // live.
        lastDurableSeq = maxOf(lastDurableSeq, seq)
        val current = attempt ?: return
        // Events at or before the seq the attempt started after are already behind it, so they
        // never end it.
        if (seq <= current.startedAfterSeq) return
        // For example, with committedSeq 42, durable seq 41 keeps the attempt while 42 or 43 ends
        // it.
        val committed = current.committedSeq?.let { seq >= it } == true
        val ownMessage = type == ASSISTANT_MESSAGE_EVENT && turn == current.turn && step == current.step
        // A turn end for this turn or a later one ends the attempt; a turn end without a turn
        // number does not.
        val turnOver = type == TURN_END_EVENT && turn != null && turn >= current.turn
        if (committed || ownMessage || turnOver || replacesSurface(surfaceOp)) attempt = null
    }

    fun accept(frame: SessionAssistantStreamFrame) {
        // A frame of a type this client does not know says nothing about the attempt or revision.
        if (frame is SessionAssistantStreamFrame.Unknown || frame.revision < revision) return
        revision = frame.revision
        when (frame) {
            is SessionAssistantStreamFrame.Start ->
                attempt = Attempt(frame.attemptId, frame.startedAfterSeq.toLong(), frame.turn, frame.step, 0, mutableListOf())
            is SessionAssistantStreamFrame.Chunk -> {
                val current = attempt?.takeIf { it.attemptId == frame.attemptId } ?: return
                // With nextIndex 3, chunk 3 is appended while 2 (a repeat) or 4 (a gap) is
                // dropped. After a gap no later chunk is taken until the next Start.
                if (frame.index != current.nextIndex) return
                current.chunks += frame.chunk
                current.nextIndex++
            }
            is SessionAssistantStreamFrame.End -> {
                val current = attempt?.takeIf { it.attemptId == frame.attemptId } ?: return
                val outcome = frame.outcome
                // A committed attempt stays on screen until its durable event is folded in.
                if (outcome is AssistantStreamOutcome.Committed && outcome.seq > lastDurableSeq) {
                    current.committedSeq = outcome.seq.toLong()
                } else {
                    attempt = null
                }
            }
            is SessionAssistantStreamFrame.Unknown -> Unit
        }
    }

    /** The live attempt as an `assistant/attempt` event placed just after the seq it started from. */
    fun transientEnvelopes(): List<SessionEventEnvelope> {
        val current = attempt ?: return emptyList()
        val data = AssistantAttemptData(current.turn, current.step, JsonArray(current.chunks.toList()))
        // The seq startedAfterSeq + 1 places the attempt right after the log position it began
        // from; the durable event that later lands there can share that seq.
        return listOf(
            SessionEventEnvelope(
                seq = current.startedAfterSeq + 1,
                type = ASSISTANT_ATTEMPT_EVENT,
                data = encodeToJsonElement(AssistantAttemptData.serializer(), data),
            ),
        )
    }
}
