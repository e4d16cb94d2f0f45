/*
 * Serializable plugin inventory list; an omitted entries field decodes as empty.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PluginInventorySnapshot(
    val entries: List<PluginInventoryEntry> = emptyList(),
)
