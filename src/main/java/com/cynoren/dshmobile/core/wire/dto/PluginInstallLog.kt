/*
 * Serializable payload pairing a text chunk with its job id and stream name.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PluginInstallLog(
    val requestId: String? = null,
    val jobId: String,
    val text: String,
    val stream: String,
)
