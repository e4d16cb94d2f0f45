package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Hierarchical address of a subagent. */
@Serializable
data class SubagentAddress(
    val parentSessionId: String,
    val childSessionId: String,
    val mode: String,
)
