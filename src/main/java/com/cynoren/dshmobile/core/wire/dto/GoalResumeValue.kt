/*
 * Wraps a single GoalRef in a data class that kotlinx.serialization can encode.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoalResumeValue(val ref: GoalRef)
