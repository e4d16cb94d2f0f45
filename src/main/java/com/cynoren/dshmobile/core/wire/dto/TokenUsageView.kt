package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Missing counts decode as 0, and the getters below are not serialized. For example, 100 uncached,
 * 300 read and 100 written give input 500 and a ratio of 0.6.
 */
@Serializable
data class TokenUsageView(
    val uncachedInputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cacheReadTokens: Long = 0,
    val cacheWriteTokens: Long = 0,
) {
    // Total input, counting cached reads and writes as well as uncached tokens.
    val inputTokens: Long
        get() = uncachedInputTokens + cacheReadTokens + cacheWriteTokens

    // Share of input served from cache; null when there was no input.
    val cacheHitRatio: Double?
        get() = if (inputTokens <= 0L) null else cacheReadTokens.toDouble() / inputTokens.toDouble()
}
