package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** `GoalSnapshot` — wire `{ id, revision, objective, phase, blockedReason,
 *  maxGoalRounds }`. */
@Serializable
data class GoalSnapshot(
    val id: String,
    val revision: Int,
    val objective: String,
    val phase: GoalPhase = GoalPhase.UNKNOWN,
    val blockedReason: GoalBlockReason? = null,
    val maxGoalRounds: Int,
)
