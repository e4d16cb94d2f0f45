/*
 * Draws one card per host that a scan found, with its authority as the title. Below the title goes
 * a relay's pairing state, or the harness's home from a probe, or an untrusted warning with a hint
 * when the probe returned no description.
 */
package com.cynoren.dshmobile.ui.screens.connect

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.DiscoveredHost
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** A harness or relay a scan found; tapping it uses it (connect, or pair for a relay). */
@Composable
internal fun DiscoveredHarnessCard(host: DiscoveredHost, onUse: () -> Unit) {
    val c = DsTheme.colors
    DsCard(onClick = onUse) {
        Text(host.authority, color = c.labelPrimary, style = DsType.std14Strong)
        // The relay case is tested first, so a relay never shows a description or the untrusted
        // warning.
        when {
            host.isRelay -> Text(
                stringResource(if (host.relayHostRefused) R.string.connect_relay_refused else R.string.connect_relay_unpaired),
                color = if (host.relayHostRefused) c.warnLabel else c.labelTertiary,
                style = DsType.caption12,
            )
            host.description != null -> Text(host.description.home, color = c.labelTertiary, style = DsType.caption12)
            else -> {
                Text(stringResource(R.string.connect_found_untrusted), color = c.warnLabel, style = DsType.caption12)
                Text(stringResource(R.string.connect_found_untrusted_hint), color = c.labelTertiary, style = DsType.caption11)
            }
        }
    }
}
