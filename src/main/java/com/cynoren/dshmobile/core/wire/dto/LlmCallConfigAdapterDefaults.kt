package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** The limits the provider adapter applies when the call config leaves them open. */
@Serializable
data class LlmCallConfigAdapterDefaults(
    val contextWindow: Int? = null,
    val maxOutputTokens: Int? = null,
)
