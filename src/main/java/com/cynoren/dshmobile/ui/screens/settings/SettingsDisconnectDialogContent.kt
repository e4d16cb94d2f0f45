/*
 * Renders the body of a disconnect confirmation inside a column: a message, then a row holding a
 * danger-styled confirm button and a ghost cancel button. Both buttons hide the dialog by writing
 * false into the caller-owned showDisconnectDialog state. Only the confirm path also asks the view
 * model to disconnect and then calls onClose.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsType

@Composable
internal fun ColumnScope.SettingsDisconnectDialogContent(
    viewModel: SettingsViewModel,
    onClose: () -> Unit,
    showDisconnectDialog: MutableState<Boolean>,
    colors: DsColors,
) {
    Text(
        stringResource(R.string.settings_connection_disconnect_message),
        style = DsType.std14,
        color = colors.labelSecondary,
        modifier = Modifier.padding(bottom = DsSpacing.medium),
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        DsButton(
            stringResource(R.string.settings_connection_disconnect),
            onClick = remember(viewModel, onClose) {
                {
                    // The steps run in order: disconnect is requested first, then the dialog flag
                    // is cleared, then onClose runs.
                    viewModel.disconnect()
                    showDisconnectDialog.value = false
                    onClose()
                }
            },
            variant = DsButtonVariant.Danger,
        )
        DsButton(
            stringResource(R.string.common_cancel),
            onClick = remember { { showDisconnectDialog.value = false } },
            variant = DsButtonVariant.Ghost,
        )
    }
}
