/*
 * Lets callers tell four fates of a command line apart; all but Unsent carry the host's text,
 * which may be null.
 */
package com.cynoren.dshmobile.data

/**
 * What became of a line sent to the open session ([SessionStore.runCommand]): the host took it
 * ([Done], with the command's reply text if it gave one), did not know the command ([Unknown]),
 * ran it and failed or refused the call ([Failed]), or the line never left ([Unsent]: no session
 * or no connection).
 */
sealed interface CommandOutcome {
    /**
     * Only this outcome keeps setPermissionPreset's pending value.
     */
    data class Done(val message: String?) : CommandOutcome

    data class Unknown(val message: String?) : CommandOutcome

    data class Failed(val message: String?) : CommandOutcome

    data object Unsent : CommandOutcome
}
