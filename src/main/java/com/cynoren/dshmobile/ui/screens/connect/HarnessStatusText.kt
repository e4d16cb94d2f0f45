/*
 * Picks one status line for the phone's harness. A missing Termux wins over everything, then an
 * in-flight or finished start or stop from the controller, then the last loopback probe. Null
 * means there is nothing to show.
 */
package com.cynoren.dshmobile.ui.screens.connect

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.termux.HarnessControl
import com.cynoren.dshmobile.termux.HarnessControlFailure
import com.cynoren.dshmobile.termux.StartSignIn

/** What Termux and the harness on this phone report; null when nothing is known ([loopback] null and nothing in flight). */
@Composable
internal fun harnessStatusText(termuxInstalled: Boolean, control: HarnessControl, loopback: LoopbackStatus?): String? = when {
    !termuxInstalled -> stringResource(R.string.connect_loopback_termux_missing)
    control is HarnessControl.Starting -> stringResource(R.string.connect_loopback_starting)
    control is HarnessControl.Stopping -> stringResource(R.string.connect_loopback_stopping)
    // A started harness reports how the sign-in went, and a refused or unreachable sign-in both
    // read as failed.
    control is HarnessControl.Started -> stringResource(
        when (control.signIn) {
            StartSignIn.SIGNED_IN -> R.string.connect_loopback_started
            StartSignIn.NO_TOKEN -> R.string.connect_loopback_started_no_token
            StartSignIn.REFUSED, StartSignIn.UNREACHABLE -> R.string.connect_loopback_sign_in_failed
        },
    )
    // Each failure the controller reports has its own message; the ones carrying output or detail
    // add it to the text.
    control is HarnessControl.Failed -> when (val reason = control.reason) {
        is HarnessControlFailure.TermuxUnavailable -> stringResource(R.string.connect_loopback_termux_unavailable)
        HarnessControlFailure.PermissionDenied -> stringResource(R.string.connect_loopback_permission_denied)
        HarnessControlFailure.ExternalAppsDisabled -> stringResource(R.string.connect_loopback_external_apps)
        HarnessControlFailure.DshMissing, HarnessControlFailure.NotInstalled -> stringResource(R.string.connect_loopback_dsh_missing)
        HarnessControlFailure.NodeMissing -> stringResource(R.string.connect_loopback_node_missing)
        is HarnessControlFailure.Exited -> listOf(stringResource(R.string.connect_loopback_exited), reason.tail).joinToString("\n").trim()
        is HarnessControlFailure.ReadyTimeout -> listOf(stringResource(R.string.connect_loopback_ready_timeout), reason.tail).joinToString("\n").trim()
        is HarnessControlFailure.InstallFailed -> stringResource(R.string.update_install_failed, reason.detail)
    }
    else -> when (loopback) {
        null -> null
        LoopbackStatus.Unknown -> stringResource(R.string.connect_checking)
        is LoopbackStatus.Ready -> stringResource(R.string.connect_loopback_ready)
        LoopbackStatus.NeedsSignIn -> stringResource(R.string.connect_loopback_needs_sign_in)
        is LoopbackStatus.Down -> stringResource(R.string.connect_loopback_down)
        is LoopbackStatus.Foreign -> stringResource(R.string.connect_loopback_foreign)
    }
}
