/*
 * Recognises a plan-review request within a batch of questions and turns it into the PlanReview
 * value that PlanReviewPanel shows, returning null as soon as any condition fails.
 */
package com.cynoren.dshmobile.ui.components

import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionIntent
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionItem

/**
 * The plan review these questions ask for, or null when they are ordinary questions: a single
 * question with a plan-review intent whose approve label names one of its options. The plan is
 * the question's detail; the first other option, if any, is the decline.
 */
fun List<AskUserQuestionItem>.planReviewOf(): PlanReview? {
    // singleOrNull gives null both for an empty list and for a list of two or more questions.
    val item = singleOrNull() ?: return null
    val intent = item.intent as? AskUserQuestionIntent.PlanReview ?: return null
    val options = item.options.orEmpty()
    // Options are matched by exact label; if the approve label names none of them, the whole
    // review is rejected.
    val approve = options.firstOrNull { it.label == intent.approve } ?: return null
    return PlanReview(
        id = item.id,
        question = item.question,
        plan = item.detail.orEmpty(),
        approve = approve,
        decline = options.firstOrNull { it.label != intent.approve },
    )
}
