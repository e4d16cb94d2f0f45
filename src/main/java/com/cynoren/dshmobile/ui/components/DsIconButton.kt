/*
 * Wraps Material3's IconButton and sizes the icon to iconSize. When disabled, the icon is drawn at
 * 40% of its tint's alpha.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DsTheme

/**
 * An icon-only button with a 40dp round touch area. [contentDescription] names the action for
 * accessibility; a disabled button dims its icon and takes no taps.
 */
@Composable
fun DsIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = DsTheme.colors.labelSecondary,
    iconSize: Dp = 20.dp,
) {
    // Passing enabled to IconButton is what blocks taps. The tint change below only affects how it
    // looks.
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = if (enabled) tint else tint.copy(alpha = 0.4f),
        )
    }
}
