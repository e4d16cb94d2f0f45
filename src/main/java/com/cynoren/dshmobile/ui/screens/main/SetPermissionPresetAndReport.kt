/*
 * Applies a permission preset value through the store, then passes the returned outcome and both
 * message strings to report once that call has finished.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.State
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.setPermissionPreset

suspend fun setPermissionPresetAndReport(store: SessionStore, value: String, toast: Pair<State<String?>, Function1<String?, Unit>>, unknownCommand: String, commandFailed: String): Unit {
    val outcome = store.setPermissionPreset(value)
    report(toast, unknownCommand, commandFailed, outcome)
}
