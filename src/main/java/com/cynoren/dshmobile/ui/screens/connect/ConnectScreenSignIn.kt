package com.cynoren.dshmobile.ui.screens.connect

/**
 * The sign-in code is forwarded as typed, without trimming or checks.
 */
internal class ConnectScreenSignIn(private val viewModel: ConnectViewModel) : (String) -> Unit {
  override operator fun invoke(code: String) {
    viewModel.signIn(code)
  }
}
