/*
 * Lays out the language and appearance rows from the current AppSettings state. Each row's change
 * callback becomes a viewModel.set update that copies the settings with one field replaced.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.cynoren.dshmobile.connection.AppSettings

internal class SettingsSectionsContent(
    private val viewModel: SettingsViewModel,
    private val settingsDelegate: State<AppSettings>,
) {

    @Composable
    operator fun invoke() {
        val state: AppSettings by settingsDelegate
        LanguageRow(
            settings = state,
            onLanguageChanged = { language: String? ->
                viewModel.set { it.copy(localeOverride = language) }
            },
        )
        AppearanceRow(
            settings = state,
            onThemeChanged = { mode: String ->
                viewModel.set { it.copy(themePreference = mode) }
            },
        )
    }
}
