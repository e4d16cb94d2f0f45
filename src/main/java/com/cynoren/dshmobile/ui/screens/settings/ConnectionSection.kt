/*
 * Shows the connection phase as a status label and the host's display name, and offers disconnect
 * while a connection or reconnect attempt is in progress.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.connection.ConnectionUiState
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant

/** The connection's status and host, with a disconnect button while there is a connection to end. */
@Composable
internal fun ConnectionSection(state: ConnectionUiState, onDisconnect: () -> Unit) {
    // There is no `else` branch, so a new `ConnectionPhase` needs a status string before this
    // compiles.
    val status = when (state.phase) {
        ConnectionPhase.CONNECTED -> R.string.common_connected
        ConnectionPhase.RECONNECTING -> R.string.common_reconnecting
        ConnectionPhase.DISCONNECTED -> R.string.common_offline
    }
    LabelledValue(stringResource(R.string.settings_connection_status), stringResource(status))
    // The host row is left out when no host is set.
    state.host?.let { LabelledValue(stringResource(R.string.settings_connection_host), it.displayName) }
    // The button also shows while `RECONNECTING`, so a reconnect loop can be stopped from here,
    // not only a live connection.
    if (state.phase != ConnectionPhase.DISCONNECTED) {
        DsButton(
            stringResource(R.string.settings_connection_disconnect),
            onClick = onDisconnect,
            variant = DsButtonVariant.Outline,
            size = DsButtonSize.Small,
        )
    }
}
