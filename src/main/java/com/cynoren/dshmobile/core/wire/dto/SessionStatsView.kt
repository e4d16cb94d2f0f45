package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Totals of a session's turns: counts, mean time to first token, speed, and time in model and tools. */
@Serializable
data class SessionStatsView(
    val turns: Int = 0,
    val steps: Int = 0,
    val meanTtftMs: Long = 0L,
    val tokensPerSecond: Double? = null,
    val llmMs: Long = 0L,
    val toolMs: Long = 0L,
)
