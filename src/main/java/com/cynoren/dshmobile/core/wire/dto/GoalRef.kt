package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Names one revision of a session's goal; requests about a goal carry it. */
@Serializable
data class GoalRef(
    val id: String,
    val revision: Int,
)
