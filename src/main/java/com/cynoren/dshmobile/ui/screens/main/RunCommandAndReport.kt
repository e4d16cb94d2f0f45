/*
 * Runs a command line through the store, then hands its outcome and both message strings to
 * report, only after the command has returned.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.State
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.runCommand

suspend fun runCommandAndReport(store: SessionStore, line: String, toast: Pair<State<String?>, Function1<String?, Unit>>, unknownCommand: String, commandFailed: String): Unit {
    val outcome = store.runCommand(line)
    report(toast, unknownCommand, commandFailed, outcome)
}
