/*
 * Loads an automation task's delivery history through the session store and shows it as cards,
 * with paging, error and retention notes. A local suspend function, load, fetches one page for a
 * given cursor and writes the result into remembered state. The LaunchedEffect calls it with a
 * null cursor for the first page, and the More and retry buttons call it again from the
 * composition's coroutine scope. Every call shares the loading flag, so a second call is ignored
 * while one is still running. The UI below only reads that state, so each write recomposes it.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.automationHistory
import com.cynoren.dshmobile.core.wire.dto.AutomationHistory
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import com.cynoren.dshmobile.core.wire.dto.DeliveryRecord
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.data.HarnessFeature
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.EmptyHero
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

import java.text.NumberFormat
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Shows the delivery records of an automation task page by page, with retry, retention and
 * pruning notes.
 */
@Composable
internal fun AutomationRecords(
    store: SessionStore,
    host: String?,
    task: AutomationTask,
) {
    val scope = rememberCoroutineScope()
    // The states start over with the host, session or task, so a page still loading for the
    // previous one neither blocks the new first page nor lands in its list.
    val history = remember(host, task.sessionId, task.id) { mutableStateOf<AutomationHistory?>(null) }
    val records = remember(host, task.sessionId, task.id) { mutableStateOf<List<DeliveryRecord>>(emptyList()) }
    val loading = remember(host, task.sessionId, task.id) { mutableStateOf(false) }
    val error = remember(host, task.sessionId, task.id) { mutableStateOf<String?>(null) }
    val errorCode = remember(host, task.sessionId, task.id) { mutableStateOf<String?>(null) }
    val failedBefore = remember(host, task.sessionId, task.id) { mutableStateOf<String?>(null) }
    val offline = stringResource(R.string.common_offline)
    val loadFailed = stringResource(R.string.harness_automation_history_error)
    val notFoundText = stringResource(R.string.harness_automation_history_not_found)
    val cursorInvalid = stringResource(R.string.harness_automation_history_cursor_error)
    val sessionId = task.sessionId
    val taskId = task.id

    // A null cursor fetches the first page and replaces the list; any other cursor fetches an
    // older page and appends it.
    suspend fun load(before: String?) {
        if (loading.value) return
        loading.value = true
        error.value = null
        errorCode.value = null
        // Records the cursor being fetched so the retry button repeats the same page after an
        // exception.
        failedBefore.value = before
        try {
            // With no API for the host, this throws with the offline text; the generic catch then
            // shows loadFailed and passes the offline text on as the diagnostic code.
            val api = store.apiForHost(host) ?: error(offline)
            val value =
                featureValue(store.featureCall(HarnessFeature.AUTOMATION, api) {
                    automationHistory(api, task.sessionId, task.id, before)
                })
            // If the active host changed while the request was in flight, the result is dropped;
            // finally still clears loading.
            if (host != store.activeHostKey) return
            val code = value.code
            if (code != null) {
                // Clearing the cursor makes retry start again from the first page. For example,
                // "delivery_cursor_not_found" shows cursorInvalid, and its Refresh button then
                // calls load(null).
                failedBefore.value = null
                error.value =
                    when (code) {
                        "schedule_not_found" -> notFoundText
                        "delivery_cursor_not_found" -> cursorInvalid
                        else -> loadFailed
                    }
                errorCode.value = value.code
                return
            }
            // Later pages are appended to the records already shown, dropping repeated messages.
            val next = if (before == null) value.records else records.value + value.records
            // distinctBy keeps the first occurrence. For example, records [a, b] plus page [b, c]
            // become [a, b, c].
            records.value = next.distinctBy(DeliveryRecord::messageId)
            // Only the latest page is kept, so nextBefore, retention and the earlier-records flags
            // all come from the last page that loaded.
            history.value = value
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the composition is not reported as a load
            // failure.
            throw e
        } catch (e: Exception) {
            error.value = loadFailed
            errorCode.value = e.message
        } finally {
            // Runs on every exit, including the early returns, so the buttons are never left
            // disabled.
            loading.value = false
        }
    }

    // Reruns whenever the host or task changes, starting from the first page against the freshly
    // reset states.
    LaunchedEffect(host, sessionId, taskId) { load(null) }

    val textFormatter = scheduleFormatter()
    val locale = LocalConfiguration.current.locales.get(0)
    if (loading.value) FeatureProgress()
    error.value?.let { message ->
        DsCard {
            Text(
                message,
                color = DsTheme.colors.error,
                style = DsType.std14,
            )
            FeatureAction(
                stringResource(
                    if (message == cursorInvalid) {
                        // The cursor error asks for a refresh because its retry loads from the
                        // first page, not from the failed cursor.
                        R.string.ux_a_refresh
                    } else {
                        R.string.common_retry
                    },
                ),
                enabled = !loading.value,
            ) { scope.launch { load(failedBefore.value) } }
            // Shows the server code, or the exception message, under the error text.
            FeatureDiagnostics(errorCode.value)
        }
    }
    // The empty message appears only after a successful load that returned no records, not before
    // the first response or after a failure.
    if (!loading.value && error.value == null && history.value != null && records.value.isEmpty()) {
        EmptyHero(stringResource(R.string.harness_automation_history_empty), null)
    }
    records.value.forEach { record ->
        DsCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(DsSpacing.xsmall)) {
                Text(
                    text = textFormatter.absolute(record.scheduledAt),
                    color = DsTheme.colors.labelSecondary,
                    style = DsType.small13,
                )
                record.prompt?.let { prompt ->
                    Text(
                        text = prompt,
                        color = DsTheme.colors.labelPrimary,
                        style = DsType.std14,
                    )
                }
            }
        }
    }
    history.value?.let { page ->
        page.nextBefore?.let { cursor ->
            if (error.value == null) {
                FeatureAction(stringResource(R.string.harness_more), enabled = !loading.value) {
                    scope.launch { load(cursor) }
                }
            }
        }
        // Retention is read from loose JSON. A missing key, a non-primitive value or a non-integer
        // value gives null, and both values must be present for the note to appear.
        val retentionDays = (page.retention?.get("days") as? JsonPrimitive)?.intOrNull
        val retentionRecords = (page.retention?.get("records") as? JsonPrimitive)?.intOrNull
        if (retentionDays != null && retentionRecords != null) {
            Text(
                stringResource(
                    R.string.ux_a_retention,
                    textFormatter.amount(retentionDays, ScheduleUnit.DAY),
                    pluralStringResource(
                        R.plurals.ux_a_records,
                        retentionRecords,
                        NumberFormat.getIntegerInstance(locale).format(retentionRecords),
                    ),
                ),
                color = DsTheme.colors.labelSecondary,
                style = DsType.small13,
            )
        }
        // These notes appear only once paging has reached the end and nothing is loading or
        // failed.
        if (!loading.value && error.value == null && page.nextBefore == null) {
            if (page.earlierRecordsUnavailable) {
                Text(
                    stringResource(R.string.harness_automation_history_unavailable),
                    color = DsTheme.colors.labelSecondary,
                    style = DsType.small13,
                )
            }
            if (page.earlierRecordsPruned) {
                Text(
                    stringResource(R.string.harness_automation_history_pruned),
                    color = DsTheme.colors.labelSecondary,
                    style = DsType.small13,
                )
            }
        }
    }
}
