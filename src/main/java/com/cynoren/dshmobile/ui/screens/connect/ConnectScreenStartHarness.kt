package com.cynoren.dshmobile.ui.screens.connect

/**
 * Wraps the view model's harness start as a no-argument callback.
 */
internal class ConnectScreenStartHarness(private val viewModel: ConnectViewModel) : () -> Unit {
  override operator fun invoke() {
    viewModel.startHarness()
  }
}
