/*
 * Shows two full-width buttons that ask the view model to forget hosts or clear last sessions,
 * then show the matching confirmation text through the toast setter when the view model calls
 * back.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant

@Composable
internal fun ClearDataButtons(
    viewModel: SettingsViewModel,
    toast: Pair<State<String?>, (String?) -> Unit>,
    hostsCleared: String,
    sessionsCleared: String,
) {
    // Keyed on its inputs so the click handler keeps one identity across recompositions and is
    // rebuilt only when one of them changes.
    val forgetHosts = remember(viewModel, toast, hostsCleared) {
        {
            viewModel.forgetHosts {
                toast.second(hostsCleared)
            }
            // Makes the lambda return Unit, whatever the view model call returns, so it fits
            // onClick.
            Unit
        }
    }
    DsButton(
        text = stringResource(R.string.settings_forget_hosts),
        onClick = forgetHosts,
        modifier = Modifier.fillMaxWidth(),
        variant = DsButtonVariant.Outline,
    )
    val clearSessions = remember(viewModel, toast, sessionsCleared) {
        {
            viewModel.clearLastSessions {
                toast.second(sessionsCleared)
            }
            Unit
        }
    }
    DsButton(
        text = stringResource(R.string.settings_clear_last_sessions),
        onClick = clearSessions,
        modifier = Modifier.fillMaxWidth(),
        variant = DsButtonVariant.Ghost,
    )
}
