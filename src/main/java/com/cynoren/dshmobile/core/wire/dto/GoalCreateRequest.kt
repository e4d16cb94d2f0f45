/*
 * Serializable payload pairing a session ID with objective text; maxGoalRounds decodes to null
 * when absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoalCreateRequest(
    val sessionId: String,
    val objective: String,
    val maxGoalRounds: Int? = null,
)
