/*
 * Renders one lazy-list row by casting the element at index to PluginInventoryEntry and passing it
 * to PluginRow. Any other element type throws ClassCastException.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cynoren.dshmobile.core.wire.dto.PluginInventoryEntry

internal class PluginsSheetItemContent(private val items: List<Any?>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index] as PluginInventoryEntry
        PluginRow(entry)
    }
}
