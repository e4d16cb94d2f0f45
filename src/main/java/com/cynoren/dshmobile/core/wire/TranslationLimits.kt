package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable

/** Translation text length limit, preferences and available providers. */
@Serializable
data class TranslationLimits(
    val maxTextChars: Int,
    val preferences: TranslationPreferences,
    val availableProviders: List<String>,
)
