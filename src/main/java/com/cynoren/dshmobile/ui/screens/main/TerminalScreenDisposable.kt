/*
 * Tears down the terminal screen. Closing the channel lets loops reading it finish, then the
 * TerminalHost bridge is removed and the WebView destroyed.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.channels.Channel

internal class TerminalScreenDisposable(
    private val input: Channel<String>,
    private val view: WebView,
) : DisposableEffectResult {
    override fun dispose() {
        input.close()
        view.removeJavascriptInterface("TerminalHost")
        view.destroy()
    }
}
