/*
 * Wraps the view model's loopback sign-in opener as a no-argument callback.
 */
package com.cynoren.dshmobile.ui.screens.connect

internal class ConnectScreenOpenLoopbackSignIn(private val viewModel: ConnectViewModel) : () -> Unit {
  override operator fun invoke() {
    viewModel.openLoopbackSignIn()
  }
}
