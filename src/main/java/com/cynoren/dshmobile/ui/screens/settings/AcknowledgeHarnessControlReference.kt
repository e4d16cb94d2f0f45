package com.cynoren.dshmobile.ui.screens.settings

/**
 * Bound reference to [SettingsViewModel.acknowledgeHarnessControl], used as the
 * harness-control card's acknowledge callback.
 */
internal fun acknowledgeHarnessControlReference(viewModel: SettingsViewModel): () -> Unit =
    viewModel::acknowledgeHarnessControl
