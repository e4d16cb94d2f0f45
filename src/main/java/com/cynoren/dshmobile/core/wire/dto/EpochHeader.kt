package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Epoch header: the call config, optional adapter defaults, system
 * prompt and tool schemas.
 */
@Serializable
data class EpochHeader(
    val config: LlmCallConfig,
    val adapterDefaults: LlmCallConfigAdapterDefaults? = null,
    val system: String? = null,
    val tools: List<ToolSchema>? = null,
)
