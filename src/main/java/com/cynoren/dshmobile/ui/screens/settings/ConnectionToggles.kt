/*
 * Renders the connection status section, then four auto-connect toggles for last, LAN, loopback
 * and relay. Each toggle reads its checked value from the settings state. It writes by passing
 * viewModel.set a function that copies the settings with one flag flipped.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.AppSettings
import com.cynoren.dshmobile.connection.ConnectionUiState
import com.cynoren.dshmobile.ui.components.ToggleRow

/**
 * Connection status plus the four auto-connect toggles.
 */
@Composable
internal fun ConnectionToggles(
    viewModel: SettingsViewModel,
    connectionState: State<ConnectionUiState>,
    showDisconnectDialog: MutableState<Boolean>,
    settings: State<AppSettings>,
) {
    // Disconnect only sets the caller's dialog flag to true. The caller that owns that state
    // decides what happens next.
    ConnectionSection(
        state = connectionState.value,
        onDisconnect = { showDisconnectDialog.value = true },
    )
    // The flip is computed on the value that set passes into the lambda, not on settings.value, so
    // it follows whatever set supplies at that moment.
    ToggleRow(
        title = stringResource(R.string.connect_auto_last),
        checked = settings.value.autoConnectLast,
        onToggle = { viewModel.set { s -> s.copy(autoConnectLast = !s.autoConnectLast) } },
    )
    ToggleRow(
        title = stringResource(R.string.connect_auto_lan),
        checked = settings.value.autoConnectLan,
        onToggle = { viewModel.set { s -> s.copy(autoConnectLan = !s.autoConnectLan) } },
    )
    ToggleRow(
        title = stringResource(R.string.connect_auto_loopback),
        checked = settings.value.autoConnectLoopback,
        onToggle = { viewModel.set { s -> s.copy(autoConnectLoopback = !s.autoConnectLoopback) } },
    )
    ToggleRow(
        title = stringResource(R.string.connect_auto_relay),
        checked = settings.value.autoConnectRelay,
        onToggle = { viewModel.set { s -> s.copy(autoConnectRelay = !s.autoConnectRelay) } },
    )
}
