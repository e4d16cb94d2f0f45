/*
 * Carries a session id and a GoalRef together as one kotlinx-serializable request.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoalResumeRequest(val sessionId: String, val ref: GoalRef)
