/*
 * Renders the card for the harness that runs on this phone from a ConnectUiState and hands every
 * user action back through the callbacks without changing any state itself. Two checks shape the
 * content, in order. A missing Termux cuts the card down to a retry button. Otherwise the
 * LoopbackStatus picks which action buttons appear. The harness control's busy flag and the
 * connecting flag together switch the harness actions off while one of them is under way.
 */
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
    // A null status from harnessStatusText shows as an empty text line rather than removing the
    // row.
    val status = harnessStatusText(state.termuxInstalled, control, state.loopback).orEmpty()
    DsCard(verticalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
        Text(stringResource(R.string.connect_loopback_title), color = c.labelPrimary, style = DsType.std14Strong)
        // Only a Failed harness control shows its status in the warning colour; every other state
        // uses the secondary label colour.
        Text(status, color = if (control is HarnessControl.Failed) c.warnLabel else c.labelSecondary, style = DsType.small13)
        if (!state.termuxInstalled) {
            DsButton(stringResource(R.string.connect_try_again), onSetup, variant = DsButtonVariant.Outline, size = DsButtonSize.Small)
            // Without Termux nothing else applies, so the card ends here with just the title, the
            // status and the retry button that calls onSetup.
            return@DsCard
        }
        if (state.loopback is LoopbackStatus.Down) {
            Text(stringResource(R.string.connect_loopback_down_hint), color = c.labelTertiary, style = DsType.caption12)
        }
        // Non-digits are stripped before onPortChange, and the field always shows
        // state.loopbackPort, so a typed letter changes nothing and pasting "80a80" reports
        // "8080".
        TextField(
            value = state.loopbackPort.toString(),
            onValueChange = { onPortChange(it.filter(Char::isDigit)) },
            modifier = Modifier.width(120.dp),
            label = { Text(stringResource(R.string.connect_port_label)) },
            singleLine = true,
            colors = connectFieldColors(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // The harness actions are enabled only while neither a harness operation nor a connection
        // attempt is running; Open Termux ignores this and stays enabled.
        val idle = !control.busy && !state.connecting
        Row(horizontalArrangement = Arrangement.spacedBy(DsSpacing.small), verticalAlignment = Alignment.CenterVertically) {
            // Each status gets exactly one action set: a ready harness, or one waiting for
            // sign-in, offers connect and stop; a down one offers start; an unknown or foreign one
            // offers only checking again.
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
        // The toggle sends the negation of the current setting, and the switch follows
        // state.autoStartLoopbackHarness, so it only moves when the saved value comes back.
        ToggleRow(
            title = stringResource(R.string.connect_auto_start_loopback),
            checked = state.autoStartLoopbackHarness,
            hint = stringResource(R.string.connect_auto_start_loopback_hint),
            onToggle = { onSave(!state.autoStartLoopbackHarness) },
        )
    }
}
