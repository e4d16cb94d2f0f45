package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Request envelope for completing a single goal, identified by one [GoalRef].
 */
@Serializable
data class GoalCompleteRequest(
    val sessionId: String,
    val ref: GoalRef,
)
