/*
 * Shows the theme picker as three equal-width segments whose ids are "system", "light" and "dark".
 * A tap passes the segment id straight to the callback, so the caller always receives one of those
 * three strings.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.AppSettings
import com.cynoren.dshmobile.ui.components.DsSegment
import com.cynoren.dshmobile.ui.components.DsSegmented
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** The theme choice; [onThemeChanged] gets the chosen ThemePreference name in lower case. */
@Composable
internal fun AppearanceRow(settings: AppSettings, onThemeChanged: (String) -> Unit) {
    Text(stringResource(R.string.settings_appearance), color = DsTheme.colors.labelPrimary, style = DsType.std14)
    // The stored preference is lower-cased before being compared with the ids, so "DARK" or "Dark"
    // still selects the dark segment.
    DsSegmented(
        segments = listOf(
            DsSegment("system", stringResource(R.string.settings_appearance_system)),
            DsSegment("light", stringResource(R.string.settings_appearance_light)),
            DsSegment("dark", stringResource(R.string.settings_appearance_dark)),
        ),
        selected = settings.themePreference.lowercase(),
        onSelect = onThemeChanged,
        fill = true,
        equalWidth = true,
    )
}
