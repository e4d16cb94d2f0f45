package com.cynoren.dshmobile.ui.screens.main

import androidx.annotation.StringRes
import com.cynoren.dshmobile.R

/** Words of a host's plugin error code or read-only reason, and what each tells the user; the first found wins. */
private val REASONS = listOf(
    "ambiguous" to R.string.ux_a_reason_ambiguous,
    "approv" to R.string.ux_a_reason_approval,
    "not-found" to R.string.ux_a_reason_missing,
    "missing" to R.string.ux_a_reason_missing,
    "bundle" to R.string.ux_a_reason_bundle,
    "in-use" to R.string.ux_a_reason_in_use,
    "already" to R.string.ux_a_reason_installed,
    "network" to R.string.ux_a_reason_network,
    "spec" to R.string.ux_a_reason_spec,
    "package" to R.string.ux_a_reason_package,
    "removable" to R.string.ux_a_reason_removable,
    "required" to R.string.ux_a_reason_required,
    "built" to R.string.ux_a_reason_required,
    "stop" to R.string.ux_a_reason_stop,
    "unaddressable" to R.string.ux_a_reason_unaddressable,
    "version" to R.string.ux_a_reason_version,
)

/** The text for a plugin error code or read-only reason; one it does not know reads as a failed action. */
@StringRes
internal fun pluginReason(code: String?): Int =
    code?.lowercase()?.let { text -> REASONS.firstOrNull { it.first in text }?.second } ?: R.string.ux_a_action_error

/** The text for a running install's phase ("starting", "installing", "applying", "cancelling"). */
@StringRes
internal fun pluginPhase(phase: String?): Int = when (phase) {
    "installing" -> R.string.ux_a_phase_installing
    "applying" -> R.string.ux_a_phase_applying
    "cancelling" -> R.string.ux_a_phase_cancelling
    else -> R.string.ux_a_phase_starting
}
