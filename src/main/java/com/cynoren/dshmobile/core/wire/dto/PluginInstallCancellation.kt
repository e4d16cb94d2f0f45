/*
 * Serializable wire payload holding one required status string and nothing else.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PluginInstallCancellation(
    val status: String,
)
