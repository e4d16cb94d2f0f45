/*
 * Suspends the caller until the view model's refreshLoopback call returns.
 */
package com.cynoren.dshmobile.ui.screens.settings

internal suspend fun refreshLoopbackEffect(viewModel: SettingsViewModel) {
    viewModel.refreshLoopback()
}
