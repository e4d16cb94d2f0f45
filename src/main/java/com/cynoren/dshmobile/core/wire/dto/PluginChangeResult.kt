package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * The outcome of a plugin change: how it was applied ("applied", "restart-required", "overridden",
 * "cancelled"), the version now in place, warnings, the package manager's result and any error.
 */
@Serializable
data class PluginChangeResult(
    val application: String? = null,
    val version: String? = null,
    val warnings: List<String> = emptyList(),
    val packageResult: PluginPackageResult? = null,
    val error: PluginError? = null,
)
