/*
 * Combines a tappable trigger with a DsDropdown anchored under it. A local open flag controls the
 * dropdown: it is set by tapping the trigger and cleared by dismissing the menu or picking an
 * item.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.cynoren.dshmobile.ui.theme.DsShapes

/**
 * A [trigger] (usually an icon) that opens a dropdown of [items] when tapped. Picking an item
 * closes the menu first, then runs the item's action.
 */
@Composable
fun DsMenu(
    items: List<MenuItem>,
    trigger: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each DsMenu call site has its own remembered flag, which resets if the composable leaves the
    // composition.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        // Clipping to the full pill shape makes the tap ripple round.
        Box(Modifier.clip(DsShapes.pillFull).clickable(role = Role.Button) { open = true }) { trigger() }
        // Putting the dropdown inside the same outer Box anchors it to the trigger.
        DsDropdown(open = open, onDismiss = { open = false }) {
            items.forEach { item ->
                DsMenuItem(item.text, item.icon, item.danger) {
                    // The menu closes before the action runs, so an action that opens a dialog or
                    // navigates does not leave the menu showing.
                    open = false
                    item.onClick()
                }
            }
        }
    }
}
