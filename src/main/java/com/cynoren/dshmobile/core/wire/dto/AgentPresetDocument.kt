/*
 * Holds one agent preset's content with its trust level and optional name and description, for
 * serialization.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Input without a trust field decodes as UNKNOWN.
 */
@Serializable
data class AgentPresetDocument(
    val agentPreset: String,
    val trust: AgentPresetTrust = AgentPresetTrust.UNKNOWN,
    val content: String,
    val name: String? = null,
    val description: String? = null,
)
