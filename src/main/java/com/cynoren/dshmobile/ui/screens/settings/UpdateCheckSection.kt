/*
 * Shows the version line, an update-check toggle, an editable update feed address and a manual
 * check button with an inline result. The toggle writes through viewModel.set. The feed field
 * reads the view model's updateFeed state flow and sends each edit to setUpdateFeed. The manual
 * check keeps two remembered states: checking relabels and disables the button, and outcome picks
 * the text beside it. Both are handed to checkForUpdate, which runs in a coroutine tied to this
 * composable.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.BuildConfig
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.AppSettings
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.ToggleRow
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsType
import com.cynoren.dshmobile.update.UpdateChecker

import kotlinx.coroutines.launch

@Composable
internal fun UpdateCheckSection(
    colors: DsColors,
    viewModel: SettingsViewModel,
    settings: State<AppSettings>,
) {
    // The app's version and the harness literal fill the resource's format arguments in order, so a
    // release must edit this call.
    Text(
        text = stringResource(R.string.settings_about_version, BuildConfig.VERSION_NAME, "0.2.1-rc.2"),
        style = DsType.small13,
        color = colors.labelTertiary,
    )

    // As in the connection toggles, the flag is flipped on the settings value that set passes in,
    // not on the value read for checked.
    ToggleRow(
        title = stringResource(R.string.settings_update_check),
        checked = settings.value.updateCheckEnabled,
        hint = stringResource(R.string.settings_update_check_hint),
        onToggle = { viewModel.set { s -> s.copy(updateCheckEnabled = !s.updateCheckEnabled) } },
    )
    // Where the checks look; with no address there is no update server to reach.
    TextField(
        value = viewModel.updateFeed.collectAsState().value,
        onValueChange = viewModel::setUpdateFeed,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.settings_update_feed)) },
        singleLine = true,
    )

    // The click handler sets this to true before starting the coroutine, so the button shows the
    // loading label and is disabled on the next recomposition. Nothing in this file sets it back
    // to false; that is left to checkForUpdate.
    val checking = remember { mutableStateOf(false) }
    // Starts as null, so no result text shows until a check stores an outcome. Because it is
    // remembered, it resets when the section leaves composition.
    val outcome = remember { mutableStateOf<UpdateChecker.CheckOutcome?>(null) }
    // This scope is cancelled when the composable leaves composition, so a running check stops
    // with it.
    val scope = rememberCoroutineScope()
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
    ) {
        DsButton(
            text = stringResource(
                if (checking.value) R.string.common_loading else R.string.settings_update_check_now,
            ),
            onClick = {
                checking.value = true
                scope.launch { checkForUpdate(viewModel, outcome, checking) }
            },
            variant = DsButtonVariant.Outline,
            size = DsButtonSize.Small,
            icon = FeatherIcons.refreshCw,
            enabled = !checking.value,
        )
        // Unreachable is matched by equality as a single object, and the other outcomes are
        // matched by type. Both texts take weight 1f, so they fill the row width left after the
        // button.
        when (outcome.value) {
            UpdateChecker.CheckOutcome.Unreachable -> Text(
                text = stringResource(R.string.settings_update_unreachable),
                style = DsType.small13,
                color = colors.warnLabel,
                modifier = Modifier.weight(1f),
            )
            is UpdateChecker.CheckOutcome.UpToDate -> Text(
                text = stringResource(R.string.settings_update_up_to_date),
                style = DsType.small13,
                color = colors.labelTertiary,
                modifier = Modifier.weight(1f),
            )
            // Available and Dismissed outcomes show no inline text here.
            is UpdateChecker.CheckOutcome.Available, is UpdateChecker.CheckOutcome.Dismissed, null -> Unit
        }
    }
}
