package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** The user's answers to a set of questions, one item per answered question. */
@Serializable
data class AskUserQuestionAnswer(
    val answers: List<AskUserQuestionAnswerItem>,
)
