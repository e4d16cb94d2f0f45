package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Context-pressure snapshot. */
@Serializable
data class ContextPressureView(
    val pressureTokens: Long? = null,
    val projectedTokens: Long? = null,
    val contextWindow: Long? = null,
) {
    /** Fraction of the model's context window the conversation occupies (0..1), or null. */
    val usedRatio: Float?
        get() {
            // A missing or non-positive window yields null rather than dividing by zero.
            val window = contextWindow?.takeIf { it > 0 } ?: return null
            // Projected tokens take precedence over pressure tokens.
            val tokens = projectedTokens ?: pressureTokens ?: return null
            return (tokens.toFloat() / window.toFloat()).coerceIn(0f, 1f)
        }
}
