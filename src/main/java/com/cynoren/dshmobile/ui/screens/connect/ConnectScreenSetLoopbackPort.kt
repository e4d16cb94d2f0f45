package com.cynoren.dshmobile.ui.screens.connect

/**
 * Forwards the typed port string to the view model without parsing it.
 */
internal class ConnectScreenSetLoopbackPort(private val viewModel: ConnectViewModel) : (String) -> Unit {
  override operator fun invoke(port: String) {
    viewModel.setLoopbackPort(port)
  }
}
