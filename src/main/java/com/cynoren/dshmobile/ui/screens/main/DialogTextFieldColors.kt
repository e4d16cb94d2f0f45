package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable

import com.cynoren.dshmobile.ui.theme.DsTheme

/** Text-field colours for the dialogs and search boxes: a raised fill, accent caret and underline. */
@Composable
internal fun dialogTextFieldColors(): TextFieldColors {
    val c = DsTheme.colors
    return TextFieldDefaults.colors(
        focusedTextColor = c.labelPrimary,
        unfocusedTextColor = c.labelPrimary,
        disabledTextColor = c.labelDimmed,
        focusedContainerColor = c.bgLayer2,
        unfocusedContainerColor = c.bgLayer2,
        disabledContainerColor = c.bgLayer1,
        cursorColor = c.accent,
        focusedIndicatorColor = c.accent,
        unfocusedIndicatorColor = c.borderL2,
        focusedPlaceholderColor = c.labelTertiary,
        unfocusedPlaceholderColor = c.labelTertiary,
    )
}
