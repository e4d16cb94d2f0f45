/*
 * Wraps a plan review call as a no-argument function and holds its arguments until it is invoked.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.data.PendingQuestions
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.PlanReview
import kotlinx.coroutines.CoroutineScope

/**
 * The plan review action as an object.
 */
private class PlanReviewAction(
    private val review: PlanReview,
    private val store: SessionStore,
    private val questions: PendingQuestions,
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val answerRefused: String,
    private val answerUnsent: String,
    private val pair: Pair<*, *>,
) : () -> Unit {
    /**
     * Each call passes all eight stored values to planReviewAction in constructor order and
     * computes nothing itself.
     */
    override fun invoke() = planReviewAction(review, store, questions, scope, state, answerRefused, answerUnsent, pair)
}
