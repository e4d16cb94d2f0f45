package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswerItem
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionItem

/**
 * One card's rendered state. Android-data-free, so it runs under plain JUnit.
 */
public data class QuestionCardState(
    public val sessionId: String,
    public val callId: String,
    public val questions: List<AskUserQuestionItem>,
    public val state: String = "open",
    public val remainingMs: Long? = null,
    public val held: Boolean = false,
    public val focused: Boolean = false,
    public val hidden: Boolean = false,
    public val ready: Boolean = false,
    public val queued: Boolean = false,
    public val answers: List<AskUserQuestionAnswerItem>? = null,
    /** Unanswered; only open cards that still need action count as pending. */
    public val needsAction: Boolean = true,
) {
    /**
     * Joins both ids so the same call id under different sessions stays distinct; sessionId "s1"
     * with callId "c7" gives "s1/c7". It is rebuilt on every read, not stored.
     */
    public val key: String
        get() = "$sessionId/$callId"
}
