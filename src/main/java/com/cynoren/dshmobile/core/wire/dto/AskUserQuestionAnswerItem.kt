package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** The answer to question [id]: the labels of the options picked and any text typed instead. */
@Serializable
data class AskUserQuestionAnswerItem(
    val id: String,
    val selected: List<String> = emptyList(),
    val custom: String? = null,
)
