/*
 * Serializable wire record pairing a plugin spec with its version string.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PluginInstallTarget(
    val spec: String,
    val version: String,
)
