/*
 * Wraps the view model's connect cancellation as a no-argument callback.
 */
package com.cynoren.dshmobile.ui.screens.connect

internal class ConnectScreenCancelConnect(private val viewModel: ConnectViewModel) : () -> Unit {
  override operator fun invoke() {
    viewModel.cancelConnect()
  }
}
