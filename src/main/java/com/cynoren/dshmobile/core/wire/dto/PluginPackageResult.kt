package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** The package manager's output of an install; [logPath] holds the full log when [output] was truncated. */
@Serializable
data class PluginPackageResult(
    val output: String? = null,
    val truncated: Boolean = false,
    val logPath: String? = null,
)
