/*
 * Provides shared bottom-sheet building blocks for feature pages and the automation list and
 * editor built on them. AutomationScreen loads the active host's tasks into local state and
 * filters them through automationListModel. It reloads whenever the host, the scope, the
 * connection phase or a refresh counter changes, and host events and leaving the editor bump that
 * counter. Picking or creating a task opens AutomationEditor, which sends model, status, run, save
 * and delete requests through the host's API client and then returns to the list or closes the
 * screen. stageFeatureDraft is a SessionStore helper that creates a session, fills its composer
 * and opens it, giving up if the active host changes midway.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.core.wire.dto.AutomationDeletePatch
import com.cynoren.dshmobile.core.wire.dto.AutomationRunPatch
import com.cynoren.dshmobile.core.wire.dto.AutomationStatusPatch
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import com.cynoren.dshmobile.core.wire.dto.SessionCreateRequest
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.composers
import com.cynoren.dshmobile.ui.rememberSessionStore
import com.cynoren.dshmobile.ui.components.DisclosureRow
import com.cynoren.dshmobile.ui.components.DsBottomSheet
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsDialog
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.DsPill
import com.cynoren.dshmobile.ui.components.DsSegment
import com.cynoren.dshmobile.ui.components.DsSegmented
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Scrollable sheet shared by feature pages. The refresh icon appears only when onRefresh is given,
 * and the close icon and sheet dismissal both call onClose.
 */
@Composable
internal fun FeaturePage(
    title: String,
    onClose: () -> Unit,
    onRefresh: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    DsBottomSheet(
        title = title,
        onDismiss = onClose,
        actions = {
            Row {
                if (onRefresh != null) {
                    DsIconButton(Icons.Default.Refresh, stringResource(R.string.ux_a_refresh), onRefresh)
                }
                DsIconButton(Icons.Default.Close, stringResource(R.string.common_close), onClose)
            }
        },
    ) {
        // weight(1f, fill = false) lets the column be shorter than the sheet when content is
        // small, but caps it at the remaining height so verticalScroll has a bound to scroll
        // within.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.medium),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Full-width text field with the dialog colours. Setting ltr forces left-to-right layout of the
 * typed text even under a right-to-left locale, for values whose direction should not flip.
 */
@Composable
internal fun FeatureField(
    value: String,
    onChange: (String) -> Unit,
    @StringRes label: Int,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    ltr: Boolean = false,
) {
    val style = if (ltr) {
        DsType.std14.copy(textDirection = TextDirection.Ltr)
    } else {
        DsType.std14
    }
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = false,
        textStyle = style,
        label = { Text(stringResource(label)) },
        singleLine = singleLine,
        shape = DsShapes.block,
        colors = dialogTextFieldColors(),
    )
}

@Composable
internal fun FeatureProgress() {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth(),
        color = DsTheme.colors.accent,
        trackColor = DsTheme.colors.borderL1,
    )
}

/**
 * The Box keeps each action at least one touch target tall, with the button aligned to the start
 * edge.
 */
@Composable
internal fun FeatureAction(
    text: String,
    enabled: Boolean = true,
    variant: DsButtonVariant = DsButtonVariant.Outline,
    onClick: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().heightIn(min = DsSpacing.touchTarget), contentAlignment = Alignment.CenterStart) {
        DsButton(text, onClick, Modifier.fillMaxWidth(), enabled = enabled, variant = variant)
    }
}

/**
 * Collapsible details row for raw error text. Null or blank text renders nothing, and the open
 * flag is local to this composable.
 */
@Composable
internal fun FeatureDiagnostics(text: String?) {
    if (text.isNullOrBlank()) return
    val open = remember { mutableStateOf(false) }
    DisclosureRow(
        title = stringResource(R.string.ux_a_details),
        expanded = open.value,
        onClick = { open.value = !open.value },
        modifier = Modifier.heightIn(min = DsSpacing.touchTarget),
    ) {
        Text(
            text,
            color = DsTheme.colors.labelTertiary,
            style = DsType.caption11,
        )
    }
}

/**
 * Builds one ScheduleFormatter per resources and locale pair, so it is rebuilt only when either
 * changes. The system time zone is read at that moment and is not re-read on later recompositions.
 */
@Composable
internal fun scheduleFormatter(): ScheduleFormatter {
    val resources = LocalContext.current.resources
    val locale = LocalConfiguration.current.locales[0]
    return remember(resources, locale) {
        // stringFor spreads the argument list into getString's varargs. pluralFor uses count to
        // choose the plural form and number as the format argument.
        ScheduleFormatter(
            locale = locale,
            zoneId = ZoneId.systemDefault(),
            stringFor = { resource, args -> resources.getString(resource, *args.toTypedArray()) },
            pluralFor = { resource, count, number -> resources.getQuantityString(resource, count, number) },
        )
    }
}

/**
 * Shows the frequency line, an optional run summary when the formatter returns one, and a status
 * pill.
 */
@Composable
internal fun ScheduleSummary(task: AutomationTask) {
    val formatter = scheduleFormatter()
    Text(
        formatter.frequency(task),
        color = DsTheme.colors.labelSecondary,
        style = DsType.small13,
    )
    formatter.runSummary(task)?.let {
        Text(
            it,
            color = DsTheme.colors.labelTertiary,
            style = DsType.caption11,
        )
    }
    // Only the exact status "active" shows the active pill, and any other status string shows
    // inactive.
    DsPill(
        stringResource(
            if (task.status == "active") R.string.harness_active else R.string.harness_inactive,
        ),
    )
}

/** Creates a new session on [host], optionally selects [preset], puts [text] into its composer and opens it. */
internal suspend fun SessionStore.stageFeatureDraft(
    host: String,
    text: String,
    preset: String? = null,
): Boolean {
    // Returns false with no side effects when the host has no client. The active host is checked
    // again after each network call, because the user may switch hosts while a call is suspended,
    // and the draft must not land on a different host.
    val client = apiForHost(host) ?: return false
    val session = featureValue(client.sessionCreate(SessionCreateRequest())).sessionId
    if (activeHostKey != host) return false
    preset?.let { selected ->
        featureValue(client.agentPresetSelect(session, selected))
    }
    if (activeHostKey != host) return false
    // The composer is keyed by host and session, so the text goes to this new session only.
    composers[ComposerKey(host, session)].setText(text)
    openSession(session)
    // Reports success only if the opened session is still current on the same host after
    // openSession returns.
    return activeHostKey == host && currentSessionId.value == session
}

/**
 * onUnsupported defaults to onClose, so an unsupported host simply dismisses the screen unless the
 * caller says otherwise.
 */
@Composable
internal fun AutomationScreen(
    scopedSessionId: String? = null,
    onClose: () -> Unit,
    onUnsupported: () -> Unit = onClose,
) {
    val store = rememberSessionStore()
    val available by store.automationAvailable.collectAsStateWithLifecycle()
    // Only an explicit false triggers the callback. Any other value keeps the screen, and the
    // early return below skips all other composition once the host is known to be unsupported.
    LaunchedEffect(available) {
        if (available == false) onUnsupported()
    }
    if (available == false) return
    val connection by store.connectionState.collectAsStateWithLifecycle()
    val hostKey = store.activeHostKey
    val scope = rememberCoroutineScope()
    // Task list, selection, search text and filter are keyed on host and scope, so switching
    // either starts from a fresh list with no selection.
    val tasks = remember(hostKey, scopedSessionId) { mutableStateOf<List<AutomationTask>>(emptyList()) }
    val selected = remember(hostKey, scopedSessionId) { mutableStateOf<AutomationTask?>(null) }
    val query = remember(hostKey, scopedSessionId) { mutableStateOf("") }
    val filter = remember(hostKey, scopedSessionId) { mutableStateOf(AutomationStatusFilter.ALL) }
    // The list model is derived again only when the tasks, the query or the filter actually
    // change.
    val model = remember(tasks.value, query.value, filter.value) {
        automationListModel(tasks.value, query.value, filter.value)
    }
    // The error message and busy flag reset only on a host change, not on a scope change.
    val message = remember(hostKey) { mutableStateOf<String?>(null) }
    val busy = remember(hostKey) { mutableStateOf(false) }
    // Counter used purely as a trigger. Any increment restarts the load effect below, for example
    // 0 to 1 after a host event.
    val refreshSignal = remember { mutableIntStateOf(0) }
    val currentSession by store.currentSessionId.collectAsStateWithLifecycle()
    val offline = stringResource(R.string.common_offline)
    val draftText = stringResource(R.string.harness_automation_draft)
    suspend fun refresh() = refreshAutomationScreen(store, hostKey, offline, scopedSessionId, tasks)
    fun run(block: suspend () -> Unit) = scope.runAutomationScreen(busy, message, offline, block)
    // A change in connection phase also reloads, so a reconnect fetches tasks again without user
    // action.
    LaunchedEffect(hostKey, scopedSessionId, connection.phase, refreshSignal.intValue) { run { refresh() } }
    // Each host event bumps the counter, and the collector is replaced when the host changes.
    LaunchedEffect(hostKey) {
        store.hostEvents.collect {
            refreshSignal.intValue += 1
        }
    }
    FeaturePage(
        stringResource(R.string.harness_automations),
        onClose,
        onRefresh = { if (!busy.value) refreshSignal.intValue += 1 },
    ) {
        FeatureField(
            query.value,
            { query.value = it },
            R.string.harness_automation_search,
            enabled = !busy.value,
        )
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(DsSpacing.small)) {
            DsButton(
                stringResource(R.string.harness_automation_all),
                { filter.value = AutomationStatusFilter.ALL },
                modifier = Modifier.weight(1f).heightIn(min = DsSpacing.touchTarget),
                variant = if (filter.value == AutomationStatusFilter.ALL) DsButtonVariant.Primary else DsButtonVariant.Outline,
            )
            DsButton(
                stringResource(R.string.harness_active),
                { filter.value = AutomationStatusFilter.ACTIVE },
                modifier = Modifier.weight(1f).heightIn(min = DsSpacing.touchTarget),
                variant = if (filter.value == AutomationStatusFilter.ACTIVE) DsButtonVariant.Primary else DsButtonVariant.Outline,
            )
            DsButton(
                stringResource(R.string.harness_inactive),
                { filter.value = AutomationStatusFilter.INACTIVE },
                modifier = Modifier.weight(1f).heightIn(min = DsSpacing.touchTarget),
                variant = if (filter.value == AutomationStatusFilter.INACTIVE) DsButtonVariant.Primary else DsButtonVariant.Outline,
            )
        }
        // A new automation belongs to the scoped session, else to the open one; saving creates it.
        (scopedSessionId ?: currentSession)?.let { sessionId ->
            FeatureAction(stringResource(R.string.harness_new), enabled = !busy.value) {
                // The draft gets a random id, empty text fields and "active" status. It exists
                // only locally until the editor sends it.
                selected.value = AutomationTask(UUID.randomUUID().toString(), sessionId, "", "active", "")
            }
        }
        when {
            busy.value -> FeatureProgress()
            message.value != null -> {
                Text(
                    message.value.orEmpty(),
                    color = DsTheme.colors.signalDanger,
                    style = DsType.small13,
                )
                FeatureAction(stringResource(R.string.common_retry)) { run { refresh() } }
            }
            scopedSessionId != null -> Text(
                stringResource(R.string.ux_a_scoped_automation_description),
                color = DsTheme.colors.labelSecondary,
                style = DsType.small13,
            )
            model.emptyState == AutomationEmptyState.NO_TASKS -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
                Text(
                    stringResource(R.string.harness_automation_empty),
                    color = DsTheme.colors.labelPrimary,
                    style = DsType.std14,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.ux_a_automation_zero_description),
                    color = DsTheme.colors.labelSecondary,
                    style = DsType.small13,
                )
                FeatureAction(stringResource(R.string.ux_a_automation_zero_action)) {
                    // The staging action is built and invoked inside run so it shares the screen's
                    // busy and error handling.
                    run { AutomationScreenStageAction(hostKey, store, draftText, onClose, offline)() }
                }
            }
            // Reached when tasks exist but none survive the search or filter. The inactive-only
            // wording is chosen when the model reports that case, otherwise the no-match wording.
            model.tasks.isEmpty() -> Text(
                stringResource(
                    if (model.emptyState == AutomationEmptyState.NO_INACTIVE_TASKS) R.string.harness_automation_empty_inactive
                    else R.string.harness_automation_no_matches,
                ),
                color = DsTheme.colors.labelSecondary,
                style = DsType.small13,
            )
        }
        // Rows render whenever there is no error, including while a refresh is in progress, so
        // existing rows stay visible under the progress bar.
        if (message.value == null) {
            model.tasks.forEach { task ->
                key(task.sessionId, task.id) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = DsSpacing.touchTarget),
                        horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                task.title,
                                color = DsTheme.colors.labelPrimary,
                                style = DsType.std14,
                            )
                            ScheduleSummary(task)
                        }
                        DsIconButton(
                            Icons.Default.Edit,
                            stringResource(R.string.chat_queue_edit),
                            { selected.value = task },
                        )
                    }
                }
            }
        }
    }
    selected.value?.let { task ->
        key(hostKey, task.sessionId, task.id) {
            // Keyed on the state holder itself, which does not change, so the lambda is built
            // once. Leaving the editor clears the selection and bumps the counter, so the list
            // reloads after any edit.
            val onBack = remember(selected) {
                {
                    selected.value = null
                    refreshSignal.intValue += 1
                }
            }
            AutomationEditor(store, hostKey, task, onBack, onClose)
        }
    }
}

/**
 * Editor for one automation task. In AutomationScreen, onClose is bound to the back-to-list
 * callback and onExit to the screen's own close.
 */
@Composable
private fun AutomationEditor(
    store: SessionStore,
    hostKey: String?,
    task: AutomationTask,
    onClose: () -> Unit,
    onExit: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Title and prompt edits restart from the task when a different task instance is passed. The
    // unkeyed timing draft is reset by the caller's key block instead.
    val title = remember(task) { mutableStateOf(task.title) }
    val prompt = remember(task) { mutableStateOf(task.prompt) }
    val modelMenu = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf(TimingEditorDraft.from(task)) }
    val revision = remember(task.sessionId, task.id) { mutableIntStateOf(0) }
    val tab = remember(task.sessionId, task.id) { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val diagnostics = remember { mutableStateOf<String?>(null) }
    val sessions by store.sessions.collectAsStateWithLifecycle()
    val archivedIds by store.archivedSessionIds.collectAsStateWithLifecycle()
    val connection by store.connectionState.collectAsStateWithLifecycle()
    // Order matters: disconnected reads offline, any other non-connected phase reads loading, and
    // only a live connection checks archive status and session existence. A non-null value
    // disables pause, run now and save, but not delete or the model menu.
    val scopedState =
        when {
            connection.phase == ConnectionPhase.DISCONNECTED -> R.string.common_offline
            connection.phase != ConnectionPhase.CONNECTED -> R.string.common_loading
            task.sessionId in archivedIds -> R.string.ux_a_session_archived
            sessions.none { it.sessionId == task.sessionId } -> R.string.ux_a_session_unavailable
            else -> null
        }
    val offline = stringResource(R.string.common_offline)
    val unknownError = stringResource(R.string.ux_a_action_error)
    val saveError = stringResource(R.string.ux_a_save_error)
    val deleteError = stringResource(R.string.ux_a_delete_error)
    val conflictText = stringResource(R.string.harness_conflict)
    val notFoundText = stringResource(R.string.harness_automation_history_not_found)
    val isActive = task.status == "active"
    // Runs one request in the editor's scope. It sets busy, clears the old error, and on failure
    // shows errorText as the message with the exception text as diagnostics.
    fun run(errorText: String = unknownError, block: suspend (DshApiClient) -> Unit) {
        scope.launch {
            busy.value = true
            message.value = null
            diagnostics.value = null
            try {
                // A missing client becomes an exception whose message is the offline text, so it
                // appears in the diagnostics row under the generic error.
                val client = store.apiForHost(hostKey) ?: throw IllegalStateException(offline)
                block(client)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message.value = errorText
                diagnostics.value = error.message
            } finally {
                busy.value = false
            }
        }
    }
    FeaturePage(task.title, onClose, null) {
        // Segment ids "0" and "1" map to the tab index, and 1 shows the records view instead of
        // the rule form.
        DsSegmented(listOf(DsSegment("0", stringResource(R.string.harness_automation_rules)), DsSegment("1", stringResource(R.string.harness_automation_records))), tab.intValue.toString(), { tab.intValue = it.toInt() }, enabled = !busy.value, fill = true, minHeight = DsSpacing.touchTarget, maxLines = Int.MAX_VALUE)
        // The revision counter is part of the key, so changing it would rebuild the whole rules
        // form.
        if (tab.intValue == 1) AutomationRecords(store, hostKey, task) else key(task.sessionId, task.id, revision.intValue) {
            Text(
                stringResource(R.string.ux_b_session),
                color = DsTheme.colors.labelPrimary,
                style = DsType.small13,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                task.sessionId,
                color = DsTheme.colors.labelTertiary,
                style = DsType.caption11,
            )
            scopedState?.let { resource ->
                Text(
                    stringResource(resource),
                    color = DsTheme.colors.signalDanger,
                    style = DsType.caption11,
                )
            }
            if (busy.value) FeatureProgress()
            message.value?.let { notice ->
                Text(
                    notice,
                    color = DsTheme.colors.signalDanger,
                    style = DsType.small13,
                )
            }
            FeatureDiagnostics(diagnostics.value)
            FeatureField(title.value, { title.value = it }, R.string.harness_title, enabled = !busy.value)
            FeatureField(prompt.value, { prompt.value = it }, R.string.harness_prompt, enabled = !busy.value)
            Box {
                // The label reads automatic when the task has no model set and fixed otherwise.
                // The menu offers only switching back to automatic.
                DsButton(
                    stringResource(if (task.model.isEmpty()) R.string.ux_a_automation_auto else R.string.ux_a_automation_fixed),
                    { modelMenu.value = true },
                    enabled = !busy.value,
                )
                DropdownMenu(modelMenu.value, { modelMenu.value = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.ux_a_automation_auto)) },
                        onClick = {
                            modelMenu.value = false
                            run {
                                featureValue(it.automationModelAuto(task.sessionId, task.id))
                                onClose()
                            }
                        },
                    )
                }
            }
            TimingEditor(draft.value, { draft.value = it }, enabled = !busy.value)
            FeatureAction(
                stringResource(if (isActive) R.string.goal_pause else R.string.goal_resume),
                enabled = !busy.value && scopedState == null,
                variant = if (isActive) DsButtonVariant.Outline else DsButtonVariant.Primary,
            ) {
                run {
                    // Flips the status. Any value other than "active" counts as inactive, so it
                    // resumes to "active".
                    val target = if (isActive) "inactive" else "active"
                    featureValue(it.automationStatus(AutomationStatusPatch(task.sessionId, task.id, target)))
                    onClose()
                }
            }
            FeatureAction(
                stringResource(R.string.ux_a_run_now),
                enabled = !busy.value && scopedState == null,
            ) {
                run {
                    // After a manual trigger onExit closes the whole automation screen, while
                    // every other successful action only returns to the list.
                    runAutomationManualTrigger(it, task)
                    onExit()
                }
            }
            FeatureAction(
                stringResource(R.string.common_save),
                enabled = !busy.value && scopedState == null,
                variant = DsButtonVariant.Primary,
            ) {
                // The patch is built at tap time, before the coroutine starts, so it captures the
                // title, prompt and timing as shown. The status is sent unchanged, since pausing
                // is a separate action.
                val runPatch =
                    AutomationRunPatch(
                        sessionId = task.sessionId,
                        taskId = task.id,
                        status = task.status,
                        title = title.value,
                        prompt = prompt.value,
                        recurrence = draft.value.toTiming(),
                    )
                run(saveError) {
                    featureValue(it.automationRun(runPatch))
                    onClose()
                }
            }
            FeatureAction(
                stringResource(R.string.common_delete),
                enabled = !busy.value,
                variant = DsButtonVariant.Danger,
            ) {
                confirmDelete.value = true
            }
        }
    }
    // The confirmation dialog is drawn outside the sheet and shows the task's saved title, not the
    // edited one.
    if (confirmDelete.value) {
        DsDialog(
            stringResource(R.string.common_delete),
            { confirmDelete.value = false },
        ) {
            Text(
                task.title,
                color = DsTheme.colors.labelPrimary,
                style = DsType.std14,
            )
            FeatureAction(stringResource(R.string.common_delete), variant = DsButtonVariant.Danger) {
                // The dialog closes before the request starts, so errors surface in the editor's
                // message row.
                confirmDelete.value = false
                run(deleteError) {
                    featureValue(it.automationDelete(AutomationDeletePatch(task.sessionId, task.id)))
                    onClose()
                }
            }
            FeatureAction(stringResource(R.string.common_cancel)) { confirmDelete.value = false }
        }
    }
}
