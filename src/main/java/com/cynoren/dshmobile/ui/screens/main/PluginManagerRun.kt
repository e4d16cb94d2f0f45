/*
 * Launches one plugin-manager call in the scope and mirrors its progress into two state holders.
 * loading stays on for the whole run. error is cleared at the start, then set from the exception's
 * message, or to offline when the message is null.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one plugin-manager call with [host]'s client: [loading] while it runs, its failure's message
 * (or [offline]) in [error]. Without a client the call fails with [offline].
 */
internal fun pluginManagerRun(
    scope: CoroutineScope,
    store: SessionStore,
    host: String?,
    offline: String?,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend (DshApiClient) -> Unit,
) {
    scope.launch {
        loading.value = true
        error.value = null
        try {
            // A missing client throws with offline as its message, so it reaches error through the
            // same catch as a failed call.
            block(store.apiForHost(host) ?: throw IllegalStateException(offline))
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled run leaves error untouched while finally
            // still clears loading.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: offline
        } finally {
            loading.value = false
        }
    }
}
