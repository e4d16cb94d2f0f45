/*
 * Serializable holder for one GoalRef, with the same single ref field shape as GoalCompleteValue.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoalCreateValue(
    val ref: GoalRef,
)
