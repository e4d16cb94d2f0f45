/*
 * Renders one DropdownMenuItem with the app's text style. When danger is set, both the label and
 * the icon use the error colour.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** One row of a [DsDropdown]: a label with an optional leading icon; [danger] paints it red. */
@Composable
fun DsMenuItem(
    text: String,
    icon: ImageVector? = null,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val c = DsTheme.colors
    // The same colour choice applies to the label, and the icon tint repeats it for danger.
    val color = if (danger) c.error else c.labelPrimary
    DropdownMenuItem(
        text = { Text(text, color = color, style = DsType.std14) },
        onClick = onClick,
        leadingIcon = icon?.let { vector ->
            { Icon(vector, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (danger) c.error else c.labelSecondary) }
        },
    )
}
