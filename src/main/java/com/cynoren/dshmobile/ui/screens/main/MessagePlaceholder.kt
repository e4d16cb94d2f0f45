/*
 * Draws the composer's hint text in the tertiary label colour of the palette passed in, so the
 * caller chooses the palette instead of it being read from the theme here.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsType

/** The empty composer field's hint. */
@Composable
internal fun messagePlaceholder(colors: DsColors) {
    Text(stringResource(R.string.chat_composer_hint), style = DsType.std14, color = colors.labelTertiary)
}
