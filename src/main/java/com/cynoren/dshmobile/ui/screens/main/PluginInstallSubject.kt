package com.cynoren.dshmobile.ui.screens.main

/**
 * Equality covers all six fields; only target and registry lack defaults.
 */
data class PluginInstallSubject(
    val target: String,
    val registry: String?,
    val approvedBuilds: List<String>? = null,
    val enabled: Boolean = false,
    val saveExact: Boolean? = null,
    val replaces: String? = null
)
