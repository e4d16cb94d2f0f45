/*
 * Serializable request carrying one required agentPreset string; decoding fails if that field is
 * missing.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class AgentPresetReadRequest(
    val agentPreset: String,
)
