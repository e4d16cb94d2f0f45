package com.cynoren.dshmobile.ui.components

import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionOption

/**
 * Immutable presentation model for a plan review request.
 *
 * [approve] is the approve option; [decline] is the decline option and is
 * null when absent.
 */
data class PlanReview(
    val id: String,
    val question: String,
    /** Plan body text. */
    val plan: String,
    val approve: AskUserQuestionOption,
    val decline: AskUserQuestionOption?,
)
