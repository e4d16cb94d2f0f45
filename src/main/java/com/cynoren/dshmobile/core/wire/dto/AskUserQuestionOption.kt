package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** One choice of a question; its [label] is also the answer sent when it is picked. */
@Serializable
data class AskUserQuestionOption(
    val label: String,
    val description: String? = null,
)
