package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * What the host found about a plugin package before installing it: its name, version and
 * description, and a [status] ("accepted" when it may be installed) with the [problem] and
 * [reason] when it may not.
 */
@Serializable
data class PluginInspection(
    val status: String,
    val name: String? = null,
    val version: String? = null,
    val description: String? = null,
    val problem: String? = null,
    val reason: String? = null,
)
