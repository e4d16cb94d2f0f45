/*
 * Wraps the view model's loopback connect request as a no-argument callback.
 */
package com.cynoren.dshmobile.ui.screens.connect

internal class ConnectScreenConnectLoopback(private val viewModel: ConnectViewModel) : () -> Unit {
  override operator fun invoke() {
    viewModel.connectLoopback()
  }
}
