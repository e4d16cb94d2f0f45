package com.cynoren.dshmobile.ui.screens.connect

/**
 * Wraps the view model's harness stop as a no-argument callback.
 */
internal class ConnectScreenStopHarness(private val viewModel: ConnectViewModel) : () -> Unit {
  override operator fun invoke() {
    viewModel.stopHarness()
  }
}
