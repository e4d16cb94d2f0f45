/*
 * Puts Material3's DropdownMenu in the app's menu shape, second-layer background and thin border,
 * with a minimum width. It is anchored to whatever layout encloses the call.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsTheme

/**
 * A popup menu anchored to the enclosing box, shown while [open]; tapping outside calls
 * [onDismiss]. [content] holds [DsMenuItem] rows; the menu is at least [minWidth] wide.
 */
@Composable
fun DsDropdown(
    open: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    minWidth: Dp = 180.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = DsTheme.colors
    // The open flag is passed as expanded, so the caller owns visibility and has to set it false
    // in onDismiss.
    DropdownMenu(
        expanded = open,
        onDismissRequest = onDismiss,
        modifier = modifier.widthIn(min = minWidth),
        shape = DsShapes.menu,
        containerColor = c.bgLayer2,
        border = BorderStroke(1.dp, c.borderL2),
        content = content,
    )
}
