/*
 * Lays out a labelled switch row where the row, not the switch, owns the toggle. The row carries
 * toggleable semantics with the switch role, so the whole row acts as a single switch. The drawn
 * Switch only mirrors checked. No state is held here: the caller stores checked and must flip it
 * in onToggle, or the row will not change.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * A settings row: [title] with an optional [hint] line under it and a switch showing [checked].
 * The whole row is the toggle; a tap calls [onToggle], which flips the stored value.
 */
@Composable
fun ToggleRow(
    title: String,
    checked: Boolean,
    hint: String? = null,
    enabled: Boolean = true,
    onToggle: () -> Unit,
) {
    val c = DsTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = DsSpacing.touchTarget)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch) { onToggle() }
            .padding(vertical = DsSpacing.tiny),
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the texts all the width the switch leaves, which pushes the switch to the
        // end and lets long titles wrap.
        Column(Modifier.weight(1f)) {
            // A disabled title drops to the tertiary colour, which the hint always uses.
            Text(title, color = if (enabled) c.labelPrimary else c.labelTertiary, style = DsType.std14)
            if (hint != null) Text(hint, color = c.labelTertiary, style = DsType.caption12)
        }
        // The row handles the tap; the switch only shows the state.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = c.onAccent,
                checkedTrackColor = c.accent,
                uncheckedThumbColor = c.labelTertiary,
                uncheckedTrackColor = c.bgModulePlatform,
                uncheckedBorderColor = c.borderL3,
            ),
        )
    }
}
