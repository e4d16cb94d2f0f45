package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Catalog entry describing a subagent. */
@Serializable
data class SubagentCatalogEntry(
    val id: String,
    val createdAt: Long = 0,
    val mode: String = "unknown",
    val label: String? = null,
)
