package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Request to remove an agent preset. */
@Serializable
data class AgentPresetRemoveRequest(val agentPreset: String)
