package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * One question the agent asks the user: its [question] text with an optional short [header] and
 * longer [detail], the [options] to choose from (none for a free answer), whether several may be
 * chosen, and an [intent] when the question drives a known flow such as a plan review.
 */
@Serializable
data class AskUserQuestionItem(
    val id: String,
    val question: String,
    val header: String? = null,
    val detail: String? = null,
    val options: List<AskUserQuestionOption>? = null,
    val multiSelect: Boolean? = null,
    val intent: AskUserQuestionIntent? = null,
)
