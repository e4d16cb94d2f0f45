package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** The host's agent presets; [modeSelectionEnabled] false means a session's preset cannot be chosen. */
@Serializable
data class AgentPresetListValue(
    val presets: List<AgentPresetEntry> = emptyList(),
    val modeSelectionEnabled: Boolean = true,
)
