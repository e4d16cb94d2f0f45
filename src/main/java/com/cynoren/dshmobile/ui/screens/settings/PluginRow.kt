/*
 * Lays out one plugin inventory entry as a row at least a touch target tall. The module name fills
 * the free width on the left. A smaller, tertiary-coloured label on the right shows the enabled or
 * disabled string, depending on the entry's flag.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.PluginInventoryEntry
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** One installed plugin: its module and whether it is enabled. */
@Composable
internal fun PluginRow(entry: PluginInventoryEntry) {
    val c = DsTheme.colors
    Row(
        Modifier.fillMaxWidth().heightIn(min = DsSpacing.touchTarget),
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the status label keep its full width, so a long module name wraps rather
        // than crowding it out.
        Text(entry.moduleName, Modifier.weight(1f), color = c.labelPrimary, style = DsType.std14)
        Text(
            stringResource(if (entry.enabled) R.string.plugins_enabled else R.string.plugins_disabled),
            color = c.labelTertiary,
            style = DsType.small13,
        )
    }
}
