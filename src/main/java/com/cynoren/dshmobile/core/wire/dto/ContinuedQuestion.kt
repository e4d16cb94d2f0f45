/*
 * Serializable record tying a call id to its question items and a state string.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ContinuedQuestion(
    val callId: String,
    val questions: List<AskUserQuestionItem>,
    val state: String,
)
