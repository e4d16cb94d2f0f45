package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** The provider and model an epoch's calls go to, with the reasoning effort when one is set. */
@Serializable
data class LlmCallConfig(
    val provider: String,
    val model: String,
    val reasoningEffort: String? = null,
)
