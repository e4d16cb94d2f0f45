package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable

/** The harness's reasoning-translation settings: target language ("auto" = the device's) and provider. */
@Serializable
data class TranslationPreferences(
    val targetLanguage: String,
    val provider: String,
)
