/*
 * Adapts the view model's harness acknowledgement into a no-argument callback.
 */
package com.cynoren.dshmobile.ui.screens.connect

internal class ConnectScreenAcknowledgeHarness(private val viewModel: ConnectViewModel) : () -> Unit {
  override operator fun invoke() {
    viewModel.acknowledgeHarnessControl()
  }
}
