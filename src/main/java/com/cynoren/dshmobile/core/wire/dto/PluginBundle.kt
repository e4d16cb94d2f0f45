package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * A plugin bundle of the host and the plugin modules ([rows]) it holds. [availability] says whether
 * it is installed, being installed ("installation") or only known from the catalog ("missing");
 * [installTarget] is what installing it would fetch. A [readOnlyReason] means the user cannot change it.
 */
@Serializable
data class PluginBundle(
    val name: String,
    val enabled: Boolean,
    val installed: Boolean = false,
    val removable: Boolean = false,
    val availability: String? = null,
    val version: String? = null,
    val description: String? = null,
    val source: String? = null,
    val installTarget: PluginInstallTarget? = null,
    val readOnlyReason: String? = null,
    val error: PluginError? = null,
    val rows: List<PluginBundleRow> = emptyList(),
)
