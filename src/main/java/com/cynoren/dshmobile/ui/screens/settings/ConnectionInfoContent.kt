/*
 * Shows connection details on the settings screen: it reads the current ConnectionUiState from a
 * Compose State, adds a labelled host row from the description's home value when a description
 * exists, and always ends with a read-only warning caption.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.ConnectionUiState
import com.cynoren.dshmobile.core.wire.dto.HostDescription
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsType

internal class ConnectionInfoContent(
    private val colors: DsColors,
    private val connectionStateDelegate: State<ConnectionUiState>,
) {

    @Composable
    operator fun invoke() {
        // Reading through the delegate during composition ties this call to the State, so a new
        // ConnectionUiState recomposes it.
        val connectionState: ConnectionUiState by connectionStateDelegate
        val description: HostDescription? = connectionState.description
        if (description != null) {
            LabelledValue(
                stringResource(R.string.settings_host_info),
                description.home,
            )
        }
        Text(
            text = stringResource(R.string.settings_readonly_banner),
            color = colors.warnLabel,
            style = DsType.caption11,
        )
    }
}
