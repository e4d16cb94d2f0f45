/*
 * Draws one remembered host as a tappable card that connects, with a remove button that calls
 * onForget. A status dot and a status line both come from the same probe state, where Probing and
 * a missing probe look the same. The home line prefers what a successful probe just reported and
 * falls back to the stored description.
 */
package com.cynoren.dshmobile.ui.screens.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.HostConfig
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.StateDot
import com.cynoren.dshmobile.ui.components.StateDotState
import com.cynoren.dshmobile.ui.components.relativeTime
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** A remembered harness: its name, address and reachability ([status], null until probed). Tapping connects. */
@Composable
internal fun RecentHarnessCard(config: HostConfig, status: HostProbe?, onConnect: () -> Unit, onForget: () -> Unit) {
    val c = DsTheme.colors
    // An unprobed host reads as checking, just like one being probed.
    val reachability = when (status) {
        is HostProbe.Reachable -> stringResource(R.string.connect_reachable)
        HostProbe.Unreachable -> stringResource(R.string.connect_unreachable)
        HostProbe.Probing, null -> stringResource(R.string.connect_checking)
    }
    // Hosts never connected to show a "never" label instead of a relative time.
    val last = config.lastConnectedAt?.let { relativeTime(it) } ?: stringResource(R.string.connect_never)
    DsCard(onClick = onConnect) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny)) {
                Row(horizontalArrangement = Arrangement.spacedBy(DsSpacing.small), verticalAlignment = Alignment.CenterVertically) {
                    // Green for reachable, a warning for unreachable, and idle while unknown, in
                    // step with the text above.
                    StateDot(
                        when (status) {
                            is HostProbe.Reachable -> StateDotState.Done
                            HostProbe.Unreachable -> StateDotState.Warning
                            HostProbe.Probing, null -> StateDotState.Idle
                        },
                    )
                    Text(config.displayName, color = c.labelPrimary, style = DsType.std14Strong)
                }
                Text(config.baseUrl, color = c.labelTertiary, style = DsType.caption12)
                // A fresh reachable probe's home wins over the cached one, so a host that changed
                // shows its new home.
                val home = (status as? HostProbe.Reachable)?.description?.home ?: config.description?.home
                if (home != null) Text(home, color = c.labelTertiary, style = DsType.caption12)
                // Reachability and last use share one caption, e.g. "Reachable · 2 min ago".
                Text("$reachability · $last", color = c.labelCaption, style = DsType.caption11)
            }
            DsIconButton(Icons.Outlined.Close, stringResource(R.string.common_remove), onForget, tint = c.labelTertiary)
        }
    }
}
