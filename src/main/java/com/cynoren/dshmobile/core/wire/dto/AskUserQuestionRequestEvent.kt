/*
 * Holds a question request decoded by kotlinx.serialization; absent fields default to no questions
 * and a null wait.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class AskUserQuestionRequestEvent(
    val questions: List<AskUserQuestionItem> = emptyList(),
    val wait: QuestionWait? = null,
)
