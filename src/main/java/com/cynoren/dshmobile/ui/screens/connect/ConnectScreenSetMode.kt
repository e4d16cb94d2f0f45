package com.cynoren.dshmobile.ui.screens.connect

/**
 * Forwards the chosen mode string to the view model unchanged.
 */
internal class ConnectScreenSetMode(private val viewModel: ConnectViewModel) : (String) -> Unit {
  override operator fun invoke(mode: String) {
    viewModel.setMode(mode)
  }
}
