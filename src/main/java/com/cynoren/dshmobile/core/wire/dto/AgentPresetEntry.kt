package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** An agent preset the user can pick; [broken] tells why it cannot be used, if so. */
@Serializable
data class AgentPresetEntry(
    val id: String,
    val name: String? = null,
    val description: String? = null,
    val trust: AgentPresetTrust = AgentPresetTrust.UNKNOWN,
    val broken: String? = null,
)
