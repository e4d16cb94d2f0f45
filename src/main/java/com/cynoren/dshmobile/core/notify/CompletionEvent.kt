package com.cynoren.dshmobile.core.notify

/**
 * Typed vocabulary for everything that can warrant a user-facing notification.
 *
 * Each subtype exposes a dedupKey used to suppress duplicate notifications for the
 * same event.
 */
sealed interface CompletionEvent {
    val sessionId: String
    /** Sequence number of the event within the session. */
    val seq: Long
    /** Key identifying the event for duplicate suppression. */
    val dedupKey: String

    /** Session finished and is waiting for the next message. */
    data class SessionIdle(
        override val sessionId: String,
        override val seq: Long,
    ) : CompletionEvent {
        /**
         * A new seq gives a new key, so session "s1" at seq 42 yields "idle:s1:42" and notifies
         * again.
         */
        override val dedupKey: String get() = "idle:$sessionId:$seq"
    }

    /** The agent finished its objective and the goal is closed. */
    data class GoalComplete(
        override val sessionId: String,
        override val seq: Long,
        val objective: String?,
    ) : CompletionEvent {
        override val dedupKey: String get() = "goal:$sessionId:$seq"
    }

    /** The goal is blocked; carries the reason the agent stopped. */
    data class GoalBlocked(
        override val sessionId: String,
        override val seq: Long,
        val reason: String?,
    ) : CompletionEvent {
        /**
         * Uses the same "goal:" prefix as GoalComplete, so a blocked and a completed event with
         * the same sessionId and seq share one key and are suppressed as duplicates of each other.
         */
        override val dedupKey: String get() = "goal:$sessionId:$seq"
    }

    /** The agent asked the user a question. */
    data class QuestionRequested(
        override val sessionId: String,
        override val seq: Long,
        val firstQuestion: String?,
    ) : CompletionEvent {
        override val dedupKey: String get() = "question:$sessionId:$seq"
    }

    /**
     * A tool call awaits review. `approvalId` is included in dedupKey so two distinct
     * approvals in the same session are not deduplicated into one.
     */
    data class ReviewRequested(
        override val sessionId: String,
        override val seq: Long,
        val approvalId: String,
        val toolName: String,
        val reason: String?,
    ) : CompletionEvent {
        /**
         * seq is left out, so the same approval seen again at a later seq keeps its key, for
         * example "review:s1:a7", and is still suppressed.
         */
        override val dedupKey: String get() = "review:$sessionId:$approvalId"
    }

    /** A conversational turn ended. */
    data class TurnComplete(
        override val sessionId: String,
        override val seq: Long,
        val turn: Int,
    ) : CompletionEvent {
        override val dedupKey: String get() = "turn:$sessionId:$seq"
    }
}
