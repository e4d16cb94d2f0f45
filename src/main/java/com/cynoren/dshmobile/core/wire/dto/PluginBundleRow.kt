package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * One module row from a plugin bundle.
 */
@Serializable
data class PluginBundleRow(
    val rowId: String,
    val moduleName: String,
    /** Optional; null when absent. */
    val entryId: String? = null,
)
