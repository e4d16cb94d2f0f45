/*
 * Serializable payload pairing two integers, a turn number and a step number.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class StepEndData(
    val turn: Int,
    val step: Int,
)
