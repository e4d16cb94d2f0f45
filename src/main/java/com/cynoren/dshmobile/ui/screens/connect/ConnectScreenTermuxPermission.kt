package com.cynoren.dshmobile.ui.screens.connect

/**
* Forwards the Termux permission prompt result to the view model.
*/
internal class ConnectScreenTermuxPermission(private val viewModel: ConnectViewModel) : (Boolean, Boolean) -> Unit {
  /**
   * Both flags are forwarded as received, in the same order.
   */
  override operator fun invoke(granted: Boolean, showRationale: Boolean) {
    viewModel.onTermuxPermissionResult(granted, showRationale)
  }
}
