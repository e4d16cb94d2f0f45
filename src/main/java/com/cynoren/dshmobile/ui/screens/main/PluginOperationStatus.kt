/*
 * Renders a plugin operation's subject and status line into the caller's column, choosing the
 * status text and colour from the operation state and adding a progress indicator while it runs.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.data.PluginOperationState
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

@Composable
internal fun ColumnScope.PluginOperationStatus(state: PluginOperationState) {
    Text(displaySubject(state)?.technicalDisplay() ?: stringResource(R.string.ux_a_previous_install), color = DsTheme.colors.labelPrimary, style = DsType.std14Strong)
    // unknown takes precedence over busy. Once the operation is idle, a missing result or any
    // application value other than the three listed reads as failed.
    val status = if (state.unknown) R.string.ux_a_check_status
    else if (state.busy) pluginPhase(state.phase)
    else when (state.result?.application) {
        "applied" -> R.string.harness_applied
        "restart-required" -> R.string.harness_restart
        "cancelled" -> R.string.harness_cancelled
        else -> R.string.harness_failed
    }
    // Only an unknown state or a restart-required result gets the warning colour.
    Text(stringResource(status), color = if (state.unknown || state.result?.application == "restart-required") DsTheme.colors.warnText else DsTheme.colors.labelSecondary, style = DsType.small13)
    if (state.busy) FeatureProgress()
}
