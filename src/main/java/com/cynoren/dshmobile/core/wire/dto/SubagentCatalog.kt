package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** List of subagent entries and whether the parent session is available. */
@Serializable
data class SubagentCatalog(
    val entries: List<@Serializable(with = SubagentListEntrySerializer::class) SubagentListEntry> = emptyList(),
    val parentAvailable: Boolean,
)
