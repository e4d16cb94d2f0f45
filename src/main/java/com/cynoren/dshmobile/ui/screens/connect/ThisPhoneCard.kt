package com.cynoren.dshmobile.ui.screens.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.termux.HarnessControl
import com.cynoren.dshmobile.termux.HarnessControlFailure
import com.cynoren.dshmobile.termux.StartSignIn
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.ToggleRow
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * The harness on this phone: what Termux and the harness report, its port, and the actions that
 * fit (connect, start, stop, check again, open Termux), with the start-on-launch setting.
 */
@Composable
internal fun ThisPhoneCard(
    state: ConnectUiState,
    onPortChange: (String) -> Unit,
    onConnect: () -> Unit,
    onSetup: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onSave: (Boolean) -> Unit,
    onOpenTermux: () -> Unit,
    onCheck: () -> Unit,
) {
    val c = DsTheme.colors
    val control = state.harnessControl
    val status = when {
        !state.termuxInstalled -> stringResource(R.string.connect_loopback_termux_missing)
        control is HarnessControl.Starting -> stringResource(R.string.connect_loopback_starting)
        control is HarnessControl.Stopping -> stringResource(R.string.connect_loopback_stopping)
        control is HarnessControl.Started -> stringResource(
            when (control.signIn) {
                StartSignIn.SIGNED_IN -> R.string.connect_loopback_started
                StartSignIn.NO_TOKEN -> R.string.connect_loopback_started_no_token
                StartSignIn.REFUSED, StartSignIn.UNREACHABLE -> R.string.connect_loopback_sign_in_failed
            },
        )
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
        else -> when (state.loopback) {
            LoopbackStatus.Unknown -> stringResource(R.string.connect_checking)
            is LoopbackStatus.Ready -> stringResource(R.string.connect_loopback_ready)
            LoopbackStatus.NeedsSignIn -> stringResource(R.string.connect_loopback_needs_sign_in)
            is LoopbackStatus.Down -> stringResource(R.string.connect_loopback_down)
            is LoopbackStatus.Foreign -> stringResource(R.string.connect_loopback_foreign)
        }
    }
    DsCard(verticalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
        Text(stringResource(R.string.connect_loopback_title), color = c.labelPrimary, style = DsType.std14Strong)
        Text(status, color = if (control is HarnessControl.Failed) c.warnLabel else c.labelSecondary, style = DsType.small13)
        if (!state.termuxInstalled) {
            DsButton(stringResource(R.string.connect_try_again), onSetup, variant = DsButtonVariant.Outline, size = DsButtonSize.Small)
            return@DsCard
        }
        if (state.loopback is LoopbackStatus.Down) {
            Text(stringResource(R.string.connect_loopback_down_hint), color = c.labelTertiary, style = DsType.caption12)
        }
        TextField(
            value = state.loopbackPort.toString(),
            onValueChange = { onPortChange(it.filter(Char::isDigit)) },
            modifier = Modifier.width(120.dp),
            label = { Text(stringResource(R.string.connect_port_label)) },
            singleLine = true,
            colors = connectFieldColors(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        val idle = !control.busy && !state.connecting
        Row(horizontalArrangement = Arrangement.spacedBy(DsSpacing.small), verticalAlignment = Alignment.CenterVertically) {
            when (state.loopback) {
                is LoopbackStatus.Ready, LoopbackStatus.NeedsSignIn -> {
                    DsButton(stringResource(R.string.connect_button), onConnect, enabled = idle, variant = DsButtonVariant.Info, size = DsButtonSize.Small)
                    DsButton(stringResource(R.string.connect_loopback_stop), onStop, enabled = idle, variant = DsButtonVariant.Outline, size = DsButtonSize.Small)
                }
                is LoopbackStatus.Down ->
                    DsButton(stringResource(R.string.connect_loopback_start), onStart, enabled = idle, variant = DsButtonVariant.Info, size = DsButtonSize.Small)
                LoopbackStatus.Unknown, is LoopbackStatus.Foreign ->
                    DsButton(stringResource(R.string.connect_try_again), onCheck, enabled = idle, variant = DsButtonVariant.Outline, size = DsButtonSize.Small)
            }
            DsButton(stringResource(R.string.connect_loopback_open_termux), onOpenTermux, variant = DsButtonVariant.Ghost, size = DsButtonSize.Small)
        }
        ToggleRow(
            title = stringResource(R.string.connect_auto_start_loopback),
            checked = state.autoStartLoopbackHarness,
            hint = stringResource(R.string.connect_auto_start_loopback_hint),
            onToggle = { onSave(!state.autoStartLoopbackHarness) },
        )
    }
}
