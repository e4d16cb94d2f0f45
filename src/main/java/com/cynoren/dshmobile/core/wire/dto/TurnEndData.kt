/*
 * Serializable payload carrying the turn number and its TurnEndReason; neither field has a
 * default.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class TurnEndData(
    val turn: Int,
    val reason: TurnEndReason,
)
