/*
 * Answers a session's pending questions through the store and turns the outcome into an optional
 * message.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswer
import com.cynoren.dshmobile.data.PendingQuestions
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.answerQuestions

/**
 * Only questions.sessionId and the answer reach the store; refusalOf then chooses the returned
 * value.
 */
private suspend fun answerPendingQuestions(
    store: SessionStore,
    questions: PendingQuestions,
    answer: AskUserQuestionAnswer,
    answerRefused: String,
    answerUnsent: String,
): String? = refusalOf(answerRefused, answerUnsent, store.answerQuestions(questions.sessionId, answer))
