/*
 * Dismisses a session's pending questions and returns the store's QuestionOutcome as it is.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.PendingQuestions
import com.cynoren.dshmobile.data.QuestionOutcome
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.dismissQuestions

/**
 * Unlike dismissAndRefuse, the outcome is not mapped to a message.
 */
private suspend fun dismissPendingQuestions(store: SessionStore, questions: PendingQuestions): QuestionOutcome =
    store.dismissQuestions(questions.sessionId)
