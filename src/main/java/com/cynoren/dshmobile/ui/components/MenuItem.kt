package com.cynoren.dshmobile.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single menu row: a [text] label, an optional leading [icon], a [danger]
 * flag for destructive actions, and the [onClick] handler for the row.
 */
data class MenuItem(
    val text: String,
    val icon: ImageVector? = null,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
