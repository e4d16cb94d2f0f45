/*
 * Builds the editor screen for one automation task, with one tab for editing the rules and one for
 * viewing records. Field values, the timing draft, the error text and the busy flag live in
 * saveable state keyed by the task id. Each server call (open session, save, delete) goes through
 * runAutomation with setters for busy, message and diagnostics, so they all share one busy guard
 * and one error card. Save chooses between editPreservingSchedule when timing is on and a plain
 * automationEdit that sets the schedule to 0 otherwise. Refused results become text through
 * asMessage.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.automationDelete
import com.cynoren.dshmobile.core.wire.automationEdit
import com.cynoren.dshmobile.core.wire.dto.AutomationMutation
import com.cynoren.dshmobile.core.wire.dto.AutomationRunPatch
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.dto.AutomationEditRequest
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.DsSegment
import com.cynoren.dshmobile.ui.components.DsSegmented
import com.cynoren.dshmobile.ui.components.ToggleRow
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

@Composable private fun AutomationEditor(store: SessionStore, host: String, task: AutomationTask, active: Boolean, prompt: String?, linkMessage: Int?, onSessionOpened: () -> Unit, onClose: () -> Unit, onChanged: () -> Unit, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val notFound = stringResource(R.string.harness_automation_history_not_found)
    val conflict = stringResource(R.string.harness_conflict)
    val saveFailure = stringResource(R.string.ux_a_save_error)
    val offline = stringResource(R.string.common_offline)
    val failure = stringResource(R.string.ux_a_action_error)
    // Tab 0 is the rules form and tab 1 is the records list; keying on task.id gives each task its
    // own saved values.
    var tab by rememberSaveable(task.id) { mutableIntStateOf(0) }
    var title by rememberSaveable(task.id) { mutableStateOf(task.title.orEmpty()) }
    // A non-null prompt argument wins over the task's stored prompt, so text handed in by the
    // caller is what the form starts with.
    var instructions by rememberSaveable(task.id) { mutableStateOf(prompt ?: task.prompt.orEmpty()) }
    // The timing toggle starts on unless the current schedule is manual (absent or 0).
    var timing by rememberSaveable(task.id) { mutableStateOf(task.schedule is JsonObject) }
    // The custom saver keeps the draft across recreation, and the "<id>:timing" key ties it to
    // this task; the draft is built in the device's default zone.
    var draft by rememberSaveable(stateSaver = TimingEditorDraftSaver, key = "${task.id}:timing") { mutableStateOf(task.toTimingEditorDraft(ZoneId.systemDefault())) }
    var message by rememberSaveable(task.id) { mutableStateOf<String?>(null) }
    var diagnostics by rememberSaveable(task.id) { mutableStateOf<String?>(null) }
    // While true, every input and action below is disabled, and the progress indicator and
    // dialog-free error card react to it.
    var busy by rememberSaveable(task.id) { mutableStateOf(false) }
    var confirmDelete by rememberSaveable(task.id) { mutableStateOf(false) }
    // The confirm button closes the dialog before the delete starts; on Ok the message is cleared
    // and onDeleted runs, otherwise the result is mapped with the generic action error as
    // fallback.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text(stringResource(R.string.harness_delete_title, task.title)) },
        text = { Text(stringResource(R.string.harness_delete_confirmation)) },
        confirmButton = { DsButton(stringResource(R.string.common_delete), onClick = { confirmDelete = false; runAutomation(failure, scope, store, host, offline, { busy = it }, { message = it }, { diagnostics = it }) { val result = store.client.automationDelete(task.sessionId, task.id); if (result is RpcResult.Ok) { message = null; onDeleted() } else message = result.asMessage(notFound, conflict, failure) } }, variant = DsButtonVariant.Danger) },
        dismissButton = { DsButton(stringResource(R.string.common_cancel), onClick = { confirmDelete = false }, variant = DsButtonVariant.Ghost) },
    )
    FeaturePage(task.title, onClose) {
        // Segment keys are the strings "0" and "1", so toInt on the selected key always yields a
        // valid tab index.
        DsSegmented(listOf(DsSegment("0", stringResource(R.string.harness_automation_rules)), DsSegment("1", stringResource(R.string.harness_automation_records))), tab.toString(), { tab = it.toInt() }, enabled = !busy, fill = true, minHeight = DsSpacing.touchTarget, maxLines = Int.MAX_VALUE)
        if (tab == 1) AutomationRecords(store, host, task) else {
            // Title and prompt stay read-only for inactive tasks and during any call.
            FeatureField(title, { title = it }, R.string.harness_title, enabled = active && !busy)
            FeatureField(instructions, { instructions = it }, R.string.harness_prompt, enabled = active && !busy)
            ScheduleSummary(task)
            val openSession = stringResource(R.string.harness_open_session)
            // Opening the session is blocked whenever linkMessage is set, and that message is then
            // shown beneath the action as the reason.
            FeatureAction(openSession, enabled = !busy && linkMessage == null, onClick = {
                runAutomation(failure, scope, store, host, offline, { busy = it }, { message = it }, { diagnostics = it }) {
                    store.openSession(task.sessionId)
                    onSessionOpened()
                }
            })
            linkMessage?.let { Text(stringResource(it), color = DsTheme.colors.labelSecondary, style = DsType.small13) }
            // Timing, save and delete exist only for active tasks; inactive ones get a read-only
            // view.
            if (active) {
                val changeTiming = stringResource(R.string.harness_change_timing)
                ToggleRow(changeTiming, timing, enabled = !busy, onToggle = { timing = !timing })
                if (timing) TimingEditor(draft, { draft = it }, !busy)
                val save = stringResource(R.string.common_save)
                // Save needs a trimmed title of 1 to 120 characters, so "  a  " (length 1) passes
                // and 121 characters fail, a non-blank trimmed prompt, and a valid draft when
                // timing is on.
                FeatureAction(save, enabled = !busy && title.trim().length in 1..120 && instructions.trim().isNotEmpty() && (!timing || draft.valid), variant = DsButtonVariant.Primary, onClick = {
                    runAutomation(failure, scope, store, host, offline, { busy = it }, { message = it }, { diagnostics = it }, saveFailure) {
                        // With timing off, scheduleProvided with schedule 0 sends the manual
                        // schedule explicitly instead of leaving the old one in place.
                        val result = if (timing) editPreservingSchedule(store.client, task, title.trim(), instructions.trim(), draft)
                        else store.client.automationEdit(task.sessionId, AutomationEditRequest(task.id, title = title.trim(), prompt = instructions.trim(), scheduleProvided = true, schedule = 0))
                        // A successful save closes the editor rather than staying on the form.
                        if (result is RpcResult.Ok) { message = null; onClose() }
                        else {
                            message = result.asMessage(notFound, conflict, saveFailure)
                            // Save failures also fill the caption line under the mapped message
                            // with the save-error text.
                            diagnostics = saveFailure
                        }
                    }
                })
                FeatureAction(stringResource(R.string.common_delete), enabled = !busy, variant = DsButtonVariant.Danger, onClick = { confirmDelete = true })
            }
            if (busy) FeatureProgress()
            // Tapping the error card closes the editor, but only when no call is running.
            message?.let { mapped -> DsCard { Column(Modifier.clickable(enabled = !busy, onClick = onClose), verticalArrangement = Arrangement.spacedBy(DsSpacing.xsmall)) { Text(mapped, color = DsTheme.colors.status.danger, style = DsType.small13); diagnostics?.let { Text(it, color = DsTheme.colors.labelSecondary, style = DsType.caption12) } } } }
        }
    }
}

/**
 * If the task's timing can't be turned into a draft, a blank draft for the zone is used, so the
 * editor still opens.
 */
private fun AutomationTask.toTimingEditorDraft(zone: ZoneId): TimingEditorDraft =
    runCatching { TimingEditorDraft.from(this, zone) }.getOrElse { TimingEditorDraft(zone) }

/** Saves [task]'s title, prompt and the timing of [draft]; an unchanged timing is left as the host keeps it. */
private suspend fun editPreservingSchedule(client: DshApiClient, task: AutomationTask, title: String, prompt: String, draft: TimingEditorDraft): RpcResult<AutomationMutation> =
    client.automationRun(AutomationRunPatch(task.sessionId, task.id, task.status, title, prompt, draft.toTiming().takeIf { draft != task.toTimingEditorDraft(ZoneId.of(draft.zone)) }))

/** The message for a refused automation call: gone, changed elsewhere, or [failure]. */
private fun RpcResult<*>.asMessage(notFound: String, conflict: String, failure: String): String {
    // Anything that isn't an Err, or an Err without a code, gives an empty string and falls
    // through to failure. Matching is by substring and not-found is checked first, so
    // "automation_not_found" gives notFound and "version-mismatch" gives conflict.
    val code = (this as? RpcResult.Err)?.error?.code.orEmpty()
    return when {
        "not-found" in code || "not_found" in code -> notFound
        "conflict" in code || "mismatch" in code -> conflict
        else -> failure
    }
}
