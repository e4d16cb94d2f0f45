/*
 * Builds a ConversationSnapshot by replaying session events through a FoldState. fold starts from
 * an empty state and attaches the journal, surface events, last sequence and gap flag. Incremental
 * starts from an earlier snapshot and folds newer events one at a time.
 */
package com.cynoren.dshmobile.core.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

const val REWIND_SOURCE_KIND = "dsh-rewind"

/**
 * Surface replacements are skipped, except a user message whose source kind is the rewind marker.
 */
internal fun SessionEventEnvelope.foldsToNode(): Boolean =
    !isSurfaceReplacement ||
        type == USER_MESSAGE_EVENT && sourceKindOf() == REWIND_SOURCE_KIND

/**
 * Reads data.source.kind, giving null when data or source is not an object or kind is missing.
 */
internal fun SessionEventEnvelope.sourceKindOf(): String? =
    ((data as? JsonObject)?.get("source") as? JsonObject)?.get("kind")?.jsonPrimitive?.contentOrNull

class EventFold(private val sessionId: String) {
    fun fold(
        events: List<SessionEventEnvelope>,
        transient: List<SessionEventEnvelope> = emptyList(),
    ): ConversationSnapshot {
        val state = FoldState(sessionId)
        // Skipped events never reach FoldState but still appear in the journal and lastSeq below.
        events.filter(SessionEventEnvelope::foldsToNode).forEach(state::apply)
        transient.forEach(state::applyTransient)
        val folded = state.snapshot()
        // Example: seqs 3, 4, 6 give lastSeq 6 and hasGaps true; no events give lastSeq -1.
        return folded.copy(
            journal = events.toList(),
            surfaceEvents = effectiveSurfaceEvents(events),
            lastSeq = events.lastOrNull()?.seq ?: -1L,
            // A gap exists when two consecutive events are not adjacent in sequence.
            hasGaps = events.zipWithNext().any { (previous, next) -> next.seq > previous.seq + 1 },
        )
    }

    class Incremental(
        initial: ConversationSnapshot,
        private val sessionId: String,
    ) {
        private val state = FoldState(sessionId)
        /**
         * Highest sequence already folded; events at or below it are rejected, and values below -1
         * are raised to -1.
         */
        private var folded = initial.lastSeq.coerceAtLeast(-1L)
        private val journal = initial.journal.toMutableList()
        private var current = initial
        /**
         * When the seed snapshot carries a journal, every apply refolds it in full; otherwise each
         * event updates the seeded state.
         */
        private val initialJournalAvailable = initial.journal.isNotEmpty()

        init {
            state.blank = initial.blank
            // Assistant messages that are still streaming are not carried over.
            state.nodes.addAll(initial.nodes.filterNot { it is AssistantMessageNode && it.streaming })
            state.running = initial.running
            state.hasMore = initial.hasMore
        }

        fun apply(event: SessionEventEnvelope): ConversationSnapshot? {
            // Repeated or older events return null and leave the snapshot unchanged.
            if (event.seq <= folded) return null
            journal.add(event)
            if (initialJournalAvailable) {
                // With a known journal, refold everything from scratch; the seeded hasMore is kept.
                current = EventFold(sessionId).fold(journal).copy(hasMore = state.hasMore)
            } else {
                if (event.foldsToNode()) state.apply(event)
                current = state.snapshot().copy(
                    journal = journal.toList(),
                    surfaceEvents = effectiveSurfaceEvents(journal),
                    lastSeq = event.seq,
                )
            }
            // Example: once seq 7 is folded, a second seq 7 returns null.
            folded = event.seq
            return current
        }

        fun snapshot(): ConversationSnapshot = current
    }
}
