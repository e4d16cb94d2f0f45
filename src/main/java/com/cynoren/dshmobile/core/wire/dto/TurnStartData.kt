/*
 * Serializable payload carrying one integer turn number, required when decoding.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class TurnStartData(
    val turn: Int,
)
