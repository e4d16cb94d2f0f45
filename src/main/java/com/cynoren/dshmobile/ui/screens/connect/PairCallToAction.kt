/*
 * Shows the relay mode's pairing card, a title, a hint and a full-width button that calls onPair.
 * The button's label depends on whether any host is already remembered.
 */
package com.cynoren.dshmobile.ui.screens.connect

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** The relay mode's way in: pair this device, or another computer when some are paired already. */
@Composable
internal fun PairCallToAction(hasRemembered: Boolean, onPair: () -> Unit) {
    val c = DsTheme.colors
    DsCard {
        Text(stringResource(R.string.connect_relay_pair_title), color = c.labelPrimary, style = DsType.std14Strong)
        Text(stringResource(R.string.connect_relay_pair_hint), color = c.labelTertiary, style = DsType.caption12)
        DsButton(
            text = stringResource(if (hasRemembered) R.string.connect_relay_pair_another else R.string.connect_relay_pair_this),
            onClick = onPair,
            variant = DsButtonVariant.Info,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
