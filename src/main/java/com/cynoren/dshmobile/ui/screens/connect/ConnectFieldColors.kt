/*
 * Builds the theme-coloured text field colours shared by the Connect screen's fields and its
 * sign-in dialog.
 */
package com.cynoren.dshmobile.ui.screens.connect

import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import com.cynoren.dshmobile.ui.theme.DsTheme

/** Colours of the Connect screen's address and port fields: a layer-1 fill on the base, accent caret and underline. */
@Composable
internal fun connectFieldColors(): TextFieldColors {
    val c = DsTheme.colors
    // Fill, text and placeholder look the same focused or not. Only the underline and the label
    // switch to the accent on focus, so those two alone show which field is focused.
    return TextFieldDefaults.colors(
        focusedTextColor = c.labelPrimary,
        unfocusedTextColor = c.labelPrimary,
        focusedContainerColor = c.bgLayer1,
        unfocusedContainerColor = c.bgLayer1,
        cursorColor = c.accent,
        focusedIndicatorColor = c.accent,
        unfocusedIndicatorColor = c.borderL2,
        focusedLabelColor = c.accent,
        unfocusedLabelColor = c.labelTertiary,
        focusedPlaceholderColor = c.labelDimmed,
        unfocusedPlaceholderColor = c.labelDimmed,
    )
}
