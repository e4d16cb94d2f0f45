/*
 * Binds a scope, the store, the toast state-and-setter pair and two message strings into a
 * String-to-Unit function, so each invoke passes the selected value with them to
 * onSettingSelected.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.State
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CoroutineScope

class ChatScreenSettingLambda(
    private val scope: CoroutineScope,
    private val store: SessionStore,
    private val toast: Pair<State<String?>, Function1<String?, Unit>>,
    private val unknownCommand: String,
    private val commandFailed: String,
) : Function1<String, Unit> {
    override fun invoke(value: String) = onSettingSelected(this.scope, this.store, this.toast, this.unknownCommand, this.commandFailed, value)
}
