package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Request envelope for clearing a single goal, identified by one [GoalRef].
 */
@Serializable
data class GoalClearRequest(
    /** Session the request belongs to. */
    val sessionId: String,
    val ref: GoalRef,
)
