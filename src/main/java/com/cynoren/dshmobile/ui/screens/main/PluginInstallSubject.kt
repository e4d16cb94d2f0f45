package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.PluginBundle
import com.cynoren.dshmobile.data.PluginOperationState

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

/** What an operation installs, as shown on its card; null when it is not an install. */
internal fun displaySubject(state: PluginOperationState): String? = state.target

/** The catalog's install of a bundle that has an [PluginBundle.installTarget] (exact version), else null. */
internal fun catalogInstall(bundle: PluginBundle, enabled: Boolean): PluginInstallSubject? =
    bundle.installTarget?.let {
        PluginInstallSubject("${it.spec}@${it.version}", null, enabled = enabled, saveExact = true, replaces = bundle.name.takeIf { bundle.installed })
    }

/** The install to retry when the host refused it for want of approval; the builds to approve are its diagnostic's lines. */
internal fun approvalSubject(state: PluginOperationState): PluginInstallSubject? {
    val error = state.result?.error?.takeIf { pluginReason(it.code) == R.string.ux_a_reason_approval } ?: return null
    return PluginInstallSubject(state.target ?: return null, state.registry, error.diagnostic.orEmpty().lines().filter { it.isNotBlank() })
}
