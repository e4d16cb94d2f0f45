/*
 * Serializable plugin inventory row; fiberPhase is optional and defaults to null when omitted.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PluginInventoryEntry(
    val entryId: String,
    val moduleName: String,
    val enabled: Boolean,
    val fiberPhase: PluginFiberPhase? = null,
)
