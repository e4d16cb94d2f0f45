/*
 * Shows a plugin inventory snapshot in a bottom sheet whose badge is the entry count. An empty
 * list shows one placeholder text. Otherwise a lazy column draws each entry through the item
 * content, keyed by entry id.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.PluginInventorySnapshot
import com.cynoren.dshmobile.ui.components.DsBottomSheet
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** The harness's installed plugins, read-only. */
@Composable
internal fun PluginsSheet(inventory: PluginInventorySnapshot, onClose: () -> Unit) {
    val entries = inventory.entries
    DsBottomSheet(title = stringResource(R.string.settings_plugins), onDismiss = onClose, badge = entries.size.toString()) {
        if (entries.isEmpty()) {
            Text(stringResource(R.string.plugins_empty), color = DsTheme.colors.labelTertiary, style = DsType.std14)
        } else {
            val item = PluginsSheetItemContent(entries)
            LazyColumn {
                // Keys must be unique in a lazy list, so two entries sharing an entryId would make
                // it throw.
                items(entries.size, key = { entries[it].entryId }) { item(this, it) }
            }
        }
    }
}
