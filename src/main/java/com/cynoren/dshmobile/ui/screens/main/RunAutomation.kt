/*
 * Editor actions for automations. runAutomationManualTrigger builds a schedule record for a task
 * and sends it through runLoops. runAutomation runs such a block in a coroutine with busy, message
 * and diagnostics callbacks, and first checks that the host has a client.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import com.cynoren.dshmobile.core.wire.dto.ScheduleRecord
import com.cynoren.dshmobile.core.wire.encodeToJsonElement
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.data.SessionStore
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends [task]'s prompt once now: a loop of the task due at once, which the host delivers and records. */
internal suspend fun runAutomationManualTrigger(client: DshApiClient, task: AutomationTask) {
    // The record carries the task's id and prompt, with the current instant as ISO-8601 text.
    val now = ScheduleRecord.After(task.id, task.prompt, 0, Instant.now().toString())
    featureValue(client.runLoops(task.sessionId, listOf(encodeToJsonElement(ScheduleRecord.serializer(), now))))
}

/**
 * Runs one action of the automation editor with [host]: busy while it runs; on failure the message
 * is [errorText] (else [failure]) and the diagnostics the failure's own message. Without a client
 * it fails with [offline].
 */
internal fun runAutomation(
    failure: String,
    scope: CoroutineScope,
    store: SessionStore,
    host: String,
    offline: String,
    setBusy: (Boolean) -> Unit,
    setMessage: (String?) -> Unit,
    setDiagnostics: (String?) -> Unit,
    errorText: String? = null,
    block: suspend () -> Unit,
) {
    scope.launch {
        setBusy(true)
        // Both texts are cleared first, so a failure from an earlier run does not linger while
        // this one is busy.
        setMessage(null)
        setDiagnostics(null)
        try {
            // checkNotNull throws IllegalStateException with offline as its message. That text
            // lands in diagnostics, while the message shows errorText or failure.
            checkNotNull(store.apiForHost(host)) { offline }
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setMessage(errorText ?: failure)
            setDiagnostics(e.message)
        } finally {
            setBusy(false)
        }
    }
}
