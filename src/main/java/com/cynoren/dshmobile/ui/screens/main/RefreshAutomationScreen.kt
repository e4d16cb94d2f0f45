/*
 * Two helpers serve the automation list screen. refreshAutomationScreen fetches the catalog
 * through the host's client and writes it into Compose state. runAutomationScreen wraps any screen
 * action in a coroutine that raises a busy flag and records a failure message. The two share only
 * the state holders the caller passes in.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.core.wire.automationCatalog
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.data.HarnessFeature
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads [host]'s automations into [tasks], only [sessionId]'s when given. Without a client it fails
 * with [offline]; a result that arrives after the active host changed is dropped.
 */
internal suspend fun refreshAutomationScreen(
    store: SessionStore,
    host: String?,
    offline: String,
    sessionId: String?,
    tasks: MutableState<List<AutomationTask>>,
) {
    // A missing client becomes an exception whose message is offline, so a caller running this
    // inside runAutomationScreen shows that text.
    val client = store.apiForHost(host) ?: throw IllegalStateException(offline)
    val loaded = featureValue(store.featureCall(HarnessFeature.AUTOMATION, client) { client.automationCatalog() })
        .filter { sessionId == null || it.sessionId == sessionId }
    if (host == store.activeHostKey) tasks.value = loaded
}

/**
 * Runs one action of the automation list: [busy] while it runs, its failure's message (or [offline])
 * in [error]. Cancellation is passed on, so a closed screen shows no error.
 */
internal fun CoroutineScope.runAutomationScreen(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    offline: String,
    block: suspend () -> Unit,
) {
    launch {
        busy.value = true
        // The error is cleared at the start, so an earlier failure disappears while the retry
        // runs.
        error.value = null
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: offline
        } finally {
            busy.value = false
        }
    }
}
