package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Result of reading an agent preset; [content] is the preset's text. */
@Serializable
data class AgentPresetReadValue(
    val agentPreset: String,
    val trust: AgentPresetTrust = AgentPresetTrust.UNKNOWN,
    val content: String,
    val name: String? = null,
    val description: String? = null,
)
