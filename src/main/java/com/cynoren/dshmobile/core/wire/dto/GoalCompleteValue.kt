/*
 * Serializable holder for one GoalRef, encoded and decoded under the key ref.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoalCompleteValue(
    val ref: GoalRef,
)
