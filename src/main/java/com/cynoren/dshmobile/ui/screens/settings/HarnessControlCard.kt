/*
 * Shows a card about running the harness through Termux. It gives a title and hint, a status line
 * built by `harnessStatusText` from the install flag, the control state and the loopback status,
 * and an acknowledge button. Everything shown comes from the parameters, and the only action is
 * the callback.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.termux.HarnessControl
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.screens.connect.LoopbackStatus
import com.cynoren.dshmobile.ui.screens.connect.harnessStatusText
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** The harness on this phone through Termux: what Termux last reported; a failure is acknowledged here. */
@Composable
internal fun HarnessControlCard(
    control: HarnessControl,
    loopback: LoopbackStatus?,
    termuxInstalled: Boolean,
    onAcknowledge: () -> Unit,
) {
    val c = DsTheme.colors
    DsCard(verticalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
        Text(stringResource(R.string.settings_termux), color = c.labelPrimary, style = DsType.std14Strong)
        Text(stringResource(R.string.settings_termux_hint), color = c.labelTertiary, style = DsType.caption12)
        // When `harnessStatusText` returns null, the status row is left out and only the title and
        // hint remain.
        harnessStatusText(termuxInstalled, control, loopback)?.let {
            LabelledValue(stringResource(R.string.settings_termux_status), it)
        }
        // The OK button exists only in the `Failed` state. Tapping it just calls `onAcknowledge`;
        // the card waits for a new `control` value to change what it shows.
        if (control is HarnessControl.Failed) {
            DsButton(stringResource(R.string.common_ok), onAcknowledge, variant = DsButtonVariant.Outline, size = DsButtonSize.Small)
        }
    }
}
