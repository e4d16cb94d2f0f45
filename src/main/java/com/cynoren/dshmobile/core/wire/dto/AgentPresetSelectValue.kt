/*
 * Serializable value holding only the selected agent preset, with no session identifier.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class AgentPresetSelectValue(
    val agentPreset: String,
)
