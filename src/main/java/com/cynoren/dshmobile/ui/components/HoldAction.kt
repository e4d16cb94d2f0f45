package com.cynoren.dshmobile.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One action offered by a long-press menu.
 *
 * @param label menu row label.
 * @param icon leading icon.
 * @param detail optional secondary line under the label.
 * @param danger true marks the row as destructive.
 * @param onClick invoked when the row is tapped.
 */
data class HoldAction(
    val label: String,
    val icon: ImageVector,
    val detail: String? = null,
    val danger: Boolean = false,
    val onClick: () -> Unit
)
