/*
 * Dismisses a session's pending questions and turns the outcome into an optional message.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.PendingQuestions
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.dismissQuestions

/**
 * Follows the same refusalOf mapping as answering, but sends no answer.
 */
private suspend fun dismissAndRefuse(
    store: SessionStore,
    questions: PendingQuestions,
    answerRefused: String,
    answerUnsent: String,
): String? = refusalOf(answerRefused, answerUnsent, store.dismissQuestions(questions.sessionId))
