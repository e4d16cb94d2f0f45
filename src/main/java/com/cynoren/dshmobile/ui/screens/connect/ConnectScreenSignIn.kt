package com.cynoren.dshmobile.ui.screens.connect

/**
 * The auth key is forwarded as typed, without trimming or checks.
 */
internal class ConnectScreenSignIn(private val viewModel: ConnectViewModel) : (String) -> Unit {
  override operator fun invoke(tailscaleAuthKey: String) {
    viewModel.signIn(tailscaleAuthKey)
  }
}
