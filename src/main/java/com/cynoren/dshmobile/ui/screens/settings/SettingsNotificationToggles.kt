/*
 * Shows four switch rows: three notification kinds and one for keeping the connection alive in the
 * background. Each row reads one boolean from the observed AppSettings state. A toggle never
 * writes the displayed value itself. Instead it hands the view model a function that copies the
 * settings with that one flag inverted, so the row shows the new value only after settings
 * changes.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.AppSettings
import com.cynoren.dshmobile.ui.components.ToggleRow

@Composable
internal fun NotificationToggles(
    viewModel: SettingsViewModel,
    settings: State<AppSettings>,
) {
    // The transform inverts the flag on the settings object it receives, not on the checked value
    // captured when the row was composed.
    ToggleRow(
        title = stringResource(R.string.settings_notifications_turn),
        checked = settings.value.notifyTurnComplete,
        hint = stringResource(R.string.settings_notifications_turn_hint),
        onToggle = remember(viewModel) {
            { viewModel.set { s -> s.copy(notifyTurnComplete = !s.notifyTurnComplete) } }
        },
    )
    ToggleRow(
        title = stringResource(R.string.settings_notifications_goal),
        checked = settings.value.notifyGoal,
        hint = stringResource(R.string.settings_notifications_goal_hint),
        onToggle = remember(viewModel) {
            { viewModel.set { s -> s.copy(notifyGoal = !s.notifyGoal) } }
        },
    )
    ToggleRow(
        title = stringResource(R.string.settings_notifications_action),
        checked = settings.value.notifyNeedsAction,
        hint = stringResource(R.string.settings_notifications_action_hint),
        onToggle = remember(viewModel) {
            { viewModel.set { s -> s.copy(notifyNeedsAction = !s.notifyNeedsAction) } }
        },
    )
    // Keying remember on viewModel keeps the same callback instance across recompositions until
    // the view model itself changes.
    ToggleRow(
        title = stringResource(R.string.settings_background),
        checked = settings.value.keepConnectedInBackground,
        hint = stringResource(R.string.settings_background_hint),
        onToggle = remember(viewModel) {
            { viewModel.set { s -> s.copy(keepConnectedInBackground = !s.keepConnectedInBackground) } }
        },
    )
}
