/*
 * Maps a command outcome to at most one toast; only toast.second, the setter, is used, and the
 * current value is not read.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.State
import com.cynoren.dshmobile.data.CommandOutcome

/**
 * Shows a command's [outcome] in the toast: the host's reply text when it gave one, else
 * [unknownCommand] for a command it lacks and [commandFailed] for one that failed or never left.
 */
fun report(
    toast: Pair<State<String?>, (String?) -> Unit>,
    unknownCommand: String,
    commandFailed: String,
    outcome: CommandOutcome,
) {
    // Only Done can leave the toast untouched, when it has no message; every other case always
    // sets some text.
    when (outcome) {
        is CommandOutcome.Done -> outcome.message?.let(toast.second)
        is CommandOutcome.Unknown -> toast.second(unknownCommand)
        is CommandOutcome.Failed -> toast.second(outcome.message ?: commandFailed)
        CommandOutcome.Unsent -> toast.second(commandFailed)
    }
}
