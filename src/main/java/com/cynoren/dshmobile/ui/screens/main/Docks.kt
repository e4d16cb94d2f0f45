package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.QueueItem
import com.cynoren.dshmobile.core.wire.dto.GoalPhase
import com.cynoren.dshmobile.core.wire.dto.GoalSnapshot
import com.cynoren.dshmobile.core.wire.dto.SessionStatsView
import com.cynoren.dshmobile.core.wire.dto.TokenUsageView
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.clearGoal
import com.cynoren.dshmobile.data.editGoal
import com.cynoren.dshmobile.data.pauseGoal
import com.cynoren.dshmobile.data.resumeGoal
import com.cynoren.dshmobile.data.updateQueue
import com.cynoren.dshmobile.ui.components.DisclosureRow
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsDialog
import com.cynoren.dshmobile.ui.components.DsMenu
import com.cynoren.dshmobile.ui.components.DsPill
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.HoldAction
import com.cynoren.dshmobile.ui.components.holdable
import com.cynoren.dshmobile.ui.components.HoldMenu
import com.cynoren.dshmobile.ui.components.MenuItem
import com.cynoren.dshmobile.ui.components.SectionHeader
import com.cynoren.dshmobile.ui.components.StateDot
import com.cynoren.dshmobile.ui.components.StateDotState
import com.cynoren.dshmobile.ui.components.formatDurationMs
import com.cynoren.dshmobile.ui.components.formatTokens
import com.cynoren.dshmobile.ui.components.rememberCopier
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.dto.TodoItem
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import java.util.Locale

/**
 * Collapsible TODO list; the header shows how many entries are completed.
 */
@Composable
fun TodoDock(
    todos: List<TodoEntry>,
    modifier: Modifier = Modifier,
) {
    // Returning before the saveable state is created means an empty list leaves no state behind,
    // so the list is collapsed again when entries reappear.
    if (todos.isEmpty()) return
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Only the exact status "completed" counts: entries with statuses completed, in_progress and
    // pending give the progress arguments 1 and 3.
    val completed = todos.count { it.status == "completed" }
    DisclosureRow(
        title = stringResource(R.string.chat_todo_title),
        subtitle = stringResource(R.string.chat_todo_progress, completed, todos.size),
        icon = FeatherIcons.checkSquare,
        expanded = expanded,
        onClick = { expanded = !expanded },
        modifier = modifier,
    ) {
        todos.forEach { todo ->
            Row(
                Modifier.fillMaxWidth().padding(start = 28.dp, top = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StateDot(todoStatusDot(todo.status), size = 8.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = todo.content,
                    style = DsType.small13,
                    color = DsTheme.colors.labelSecondary,
                )
            }
        }
        Spacer(Modifier.height(2.dp))
    }
}

/**
 * Goal summary: header, phase badge, objective and, when blocked, the reason.
 */
@Composable
fun GoalSummary(goal: GoalSnapshot) {
    val colors = DsTheme.colors
    SectionHeader(stringResource(R.string.goal_title))
    GoalPhaseBadge(goal.phase)
    Spacer(Modifier.height(4.dp))
    Text(
        text = goal.objective,
        style = DsType.small13,
        color = colors.labelSecondary,
    )
    // The blocked reason is shown whenever it is non-null, whatever the phase, and only its
    // message is formatted into the string.
    goal.blockedReason?.let {
        Text(
            stringResource(R.string.goal_blocked_reason, it.message),
            style = DsType.caption11,
            color = colors.warnText,
        )
    }
}

/** Goal bar with a menu to pause/resume, edit or clear the goal through SessionStore. */
@Composable
fun GoalBar(
    goal: GoalSnapshot,
    store: SessionStore,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val colors = DsTheme.colors
    var editing by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // The draft is keyed on the goal revision, so text typed and then cancelled is still there
    // when the dialog reopens. It is replaced only when a new revision arrives.
    val objective = remember(goal.revision) { mutableStateOf(goal.objective) }
    // Paused and unknown phases both map to the idle dot; the badge next to it tells them apart.
    val dot = when (goal.phase) {
        GoalPhase.ACTIVE -> StateDotState.Running
        GoalPhase.PAUSED -> StateDotState.Idle
        GoalPhase.BLOCKED -> StateDotState.Warning
        GoalPhase.COMPLETE -> StateDotState.Done
        GoalPhase.UNKNOWN -> StateDotState.Idle
    }
    // The menu is rebuilt on each composition. Pause is offered only while active, resume while
    // paused or blocked, and neither when complete or unknown. Edit and clear are always offered.
    val actions: List<MenuItem> = buildList {
        when (goal.phase) {
            // Launched in the composition's scope, so the request is cancelled if the bar leaves
            // composition before it finishes.
            GoalPhase.ACTIVE -> add(MenuItem(stringResource(R.string.goal_pause)) { scope.launch { pauseGoal(store) } })
            GoalPhase.PAUSED, GoalPhase.BLOCKED -> add(MenuItem(stringResource(R.string.goal_resume)) { scope.launch { resumeGoal(store) } })
            GoalPhase.COMPLETE, GoalPhase.UNKNOWN -> Unit
        }
        add(MenuItem(stringResource(R.string.goal_edit)) { editing = true })
        add(MenuItem(stringResource(R.string.goal_clear), danger = true) { confirmClear = true })
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StateDot(dot, size = 8.dp)
        Spacer(Modifier.width(8.dp))
        // The weight lets the objective take only the width left after the badge and menu trigger,
        // so those stay visible; long objectives are cut to three lines.
        Text(
            text = goal.objective,
            modifier = Modifier.weight(1f),
            color = colors.labelSecondary,
            style = DsType.small13,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
        Spacer(Modifier.width(8.dp))
        GoalPhaseBadge(goal.phase)
        Spacer(Modifier.width(4.dp))
        DsMenu(
            trigger = {
                Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = stringResource(R.string.goal_edit),
                    modifier = Modifier.size(20.dp),
                    tint = colors.labelTertiary,
                )
            },
            items = actions,
        )
    }

    // Clearing needs a confirmation step that shows the objective being removed.
    if (confirmClear) {
        ConfirmDialog(
            title = stringResource(R.string.goal_clear),
            body = goal.objective,
            confirmLabel = stringResource(R.string.goal_clear),
            onDismiss = { confirmClear = false },
            onConfirm = {
                confirmClear = false
                scope.launch { clearGoal(store) }
            },
        )
    }
    if (editing) {
        DsDialog(stringResource(R.string.goal_edit), onDismiss = { editing = false }) {
            TextField(
                value = objective.value,
                onValueChange = { objective.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.goal_title)) },
                minLines = 3,
                colors = dialogTextFieldColors(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DsButton(
                    stringResource(R.string.common_ok),
                    {
                        // The dialog closes without waiting for the save. saveGoal reads the draft
                        // state when the coroutine runs and may skip sending it.
                        scope.launch { saveGoal(store, objective) }
                        editing = false
                    },
                    variant = DsButtonVariant.Info,
                )
                DsButton(
                    stringResource(R.string.common_cancel),
                    { editing = false },
                    variant = DsButtonVariant.Ghost,
                )
            }
        }
    }
}

@Composable
private fun GoalPhaseBadge(phase: GoalPhase) {
    val label = stringResource(goalPhaseLabelRes(phase))
    // Clearing the pill's own semantics and setting the label makes accessibility services read
    // the phase once, as a single node.
    Box(Modifier.clearAndSetSemantics { contentDescription = label }) {
        DsPill(label)
    }
}

/**
 * Pending queue dock: a collapsible list of queued messages. Long-pressing an item opens
 * a hold menu with copy, edit, steer and remove actions; edit opens a text dialog.
 */
@Composable
fun QueueDock(
    queue: List<QueueItem>,
    store: SessionStore,
    modifier: Modifier = Modifier,
    sessionId: String = store.currentSessionId.value.orEmpty(),
    blocked: Boolean = false,
    busy: MutableState<Boolean>? = null,
) {
    // An empty queue renders nothing and creates no remembered state.
    if (queue.isEmpty()) return
    val scope = rememberCoroutineScope()
    val colors = DsTheme.colors
    // A caller-supplied flag is shared with the caller. Otherwise a local flag keyed by sessionId
    // is created, so switching sessions starts not busy.
    val localBusy = busy ?: remember(sessionId) { mutableStateOf(false) }
    // Keyed by sessionId, so each session starts collapsed; within a session the flag survives
    // configuration changes.
    var expanded by rememberSaveable(sessionId) { mutableStateOf(false) }
    // Only the id is kept, so the menu always reflects the current queue entry. If that entry
    // leaves the queue, the lookup below finds nothing and the menu disappears.
    var holdId by remember { mutableStateOf<String?>(null) }
    var editId by remember { mutableStateOf<String?>(null) }
    // One buffer serves every edit. It is overwritten with the item's full text each time the edit
    // action is chosen.
    val editText = remember { mutableStateOf("") }
    val copier = rememberCopier()
    val holdLabel = stringResource(R.string.hold_message_actions)

    DisclosureRow(
        title = stringResource(R.string.chat_queue_title),
        subtitle = queue.size.toString(),
        expanded = expanded,
        onClick = { expanded = !expanded },
        modifier = modifier,
    ) {
        QueueRows(
            list = queue,
            blocked = blocked,
            busy = { localBusy.value },
            onProcess = { item -> queueUpdate(scope, store, sessionId, blocked, localBusy, item, "steer") },
            onRemove = { item -> queueUpdate(scope, store, sessionId, blocked, localBusy, item, "remove") },
            onHold = { item -> holdId = item.id },
            holdLabel = holdLabel,
            placementColor = colors.labelTertiary,
        )
    }

    val held = queue.find { it.id == holdId }
    if (held != null) {
        val heldFull = queueFullText(held)
        // Items are copy-only while a request is running, while blocked, or once they are already
        // steering. This mirrors the row buttons, which hide steer for steering items.
        val heldReadOnly = localBusy.value || blocked || held.placement == "steering"
        val actions = buildList {
            add(HoldAction(stringResource(R.string.common_copy), Icons.Outlined.ContentCopy) {
                copier(heldFull)
            })
            if (!heldReadOnly) {
                add(HoldAction(stringResource(R.string.chat_queue_edit), Icons.Outlined.Edit) {
                    editId = held.id
                    // The dialog is seeded with the joined content text rather than the preview,
                    // so the whole message can be edited.
                    editText.value = heldFull
                })
                add(HoldAction(stringResource(R.string.chat_queue_steer), Icons.Outlined.Bolt) {
                    queueUpdate(scope, store, sessionId, blocked, localBusy, held, "steer")
                })
                add(HoldAction(stringResource(R.string.chat_queue_remove), Icons.Outlined.Delete, danger = true) {
                    queueUpdate(scope, store, sessionId, blocked, localBusy, held, "remove")
                })
            }
        }
        // Dismissing clears holdId; that is the only place in this function that resets it.
        HoldMenu(
            { holdId = null },
            actions,
            heldFull,
        )
    }

    // Queue edit dialog; confirm is enabled only for non-blank text while not busy or blocked.
    val editing = editId
    // Copying the id into a local val gives the click lambda a stable non-null value even if
    // editId changes later.
    if (editing != null) {
        DsDialog(
            title = stringResource(R.string.chat_queue_edit),
            onDismiss = { editId = null },
        ) {
            TextField(
                value = editText.value,
                onValueChange = { editText.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.chat_queue_edit)) },
                colors = dialogTextFieldColors(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DsButton(
                    stringResource(R.string.common_ok),
                    {
                        // The busy flag is set before the launch, so the OK button disables at
                        // once. The finally block releases it even if updateQueue throws.
                        localBusy.value = true
                        scope.launch {
                            try {
                                store.updateQueue(editing, "edit", editText.value, sessionId)
                                // The dialog closes only after updateQueue returns. On failure it
                                // stays open with the text intact.
                                editId = null
                            } finally {
                                localBusy.value = false
                            }
                        }
                    },
                    enabled = editText.value.isNotBlank() && !localBusy.value && !blocked,
                    variant = DsButtonVariant.Info,
                )
                DsButton(
                    stringResource(R.string.common_cancel),
                    { editId = null },
                    variant = DsButtonVariant.Ghost,
                )
            }
        }
    }
}

/**
 * Performs a steer or remove with no text. Calls made while busy or blocked return without effect,
 * so a second tap during a request is ignored.
 */
private fun queueUpdate(
    scope: CoroutineScope,
    store: SessionStore,
    sessionId: String,
    blocked: Boolean,
    busy: MutableState<Boolean>,
    item: QueueItem,
    action: String,
) {
    if (busy.value || blocked) return
    // Set synchronously before launching, so a tap in the same frame already sees the flag and is
    // dropped.
    busy.value = true
    scope.launch {
        try { store.updateQueue(item.id, action, null, sessionId) }
        finally { busy.value = false }
    }
}

/** Joins the text of all content chunks; falls back to the preview text when there is none. */
internal fun queueFullText(item: QueueItem): String {
    // Content that is not a JSON array falls back to the preview text.
    val content = item.content as? JsonArray ?: return item.previewText
    // Chunks that are not objects or lack a string "text" are skipped.
    // [{"text":"a"},{"image":1},{"text":"b"}] gives "a\nb", and if all chunks are empty or blank
    // the preview is used.
    return content.mapNotNull { (it as? JsonObject)?.get("text")?.asString() }
        .joinToString("\n")
        .ifBlank { item.previewText }
}

/**
 * Session stats footer: a centered one-line summary of turns, steps, speed and cache hits.
 * Tapping it toggles timing and token details. Hidden when there are neither stats nor tokens.
 */
@Composable
fun StatsFooter(
    stats: SessionStatsView?,
    tokens: TokenUsageView?,
    modifier: Modifier = Modifier,
) {
    // The footer is hidden only when both inputs are null; either one alone is enough to show it.
    if (stats == null && tokens == null) return
    val colors = DsTheme.colors
    var expanded by remember { mutableStateOf(false) }
    val summary = buildList {
        if (stats != null) {
            // Rounded to whole tokens per second with a fixed locale, so 42.6 gives "43"; a
            // missing rate shows a dash.
            val tps = stats.tokensPerSecond?.let { "%.0f".format(Locale.US, it) } ?: "—"
            // The count both selects the plural form and fills its placeholder, so 1 and 3 give
            // singular and plural wording.
            add(
                pluralStringResource(R.plurals.chat_stats_turn_count, stats.turns, stats.turns) +
                    " · " +
                    pluralStringResource(R.plurals.trajectory_step_count, stats.steps, stats.steps),
            )
            add(stringResource(R.string.chat_stats_speed, formatDurationMs(stats.meanTtftMs), tps))
        }
        // The ratio is truncated to a percent, so 0.879 shows as 87. It is added even when stats
        // is null.
        tokens?.cacheHitRatio?.let { add(stringResource(R.string.chat_stats_cache, (it * 100).toInt())) }
    }
    // animateContentSize animates the height change when the detail lines appear or disappear.
    Column(
        modifier.fillMaxWidth().animateContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With no stats and no cache ratio the summary is empty. The line is still laid out and
        // tappable, which reveals the token detail.
        Text(
            text = summary.joinToString(" · "),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 2.dp),
            style = DsType.statsText,
            color = colors.labelCaption,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (expanded) {
            // Each detail line appears only when its own source is present: timing comes from
            // stats, token counts from tokens.
            if (stats != null) DetailLine(
                stringResource(R.string.chat_stats_timing, formatDurationMs(stats.llmMs), formatDurationMs(stats.toolMs)),
            )
            if (tokens != null) DetailLine(
                stringResource(R.string.chat_stats_tokens, formatTokens(tokens.inputTokens), formatTokens(tokens.outputTokens)),
            )
        }
    }
}

@Composable
private fun DetailLine(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = DsType.statsText,
        color = DsTheme.colors.labelCaption,
        textAlign = TextAlign.Center,
    )
}

/**
 * Unrecognised placements are shown as their raw string rather than hidden.
 */
@Composable
internal fun queuePlacementLabel(p: String): String = when (p) {
    "queued" -> stringResource(R.string.chat_queue_placement_queued)
    "context" -> stringResource(R.string.chat_queue_placement_context)
    "steering" -> stringResource(R.string.chat_queue_placement_steering)
    else -> p
}

/** One entry of the session's to-do list: its text and status ("pending", "in_progress", "completed"). */
data class TodoEntry(val content: String, val status: String)

/** The to-dos of a `todos` projection ({"todos": [...]} or the bare list); null when it holds none that read. */
internal fun parseTodos(value: JsonElement?): List<TodoEntry>? {
    val list = ((value as? JsonObject)?.get("todos") ?: value) as? JsonArray ?: return null
    /**
     * Decoding failures become null instead of throwing, while an empty array gives an empty,
     * non-null list.
     */
    return runCatching { decodeFromJsonElement(ListSerializer(TodoItem.serializer()), list) }.getOrNull()
        ?.map { TodoEntry(it.content, it.status) }
}

/** The goal of a `goal` projection ({"goal": {...}} or the goal itself); null when there is none. */
internal fun parseGoal(value: JsonElement?): GoalSnapshot? {
    // An object with a "goal" key uses that value, which must itself be an object: a JSON null
    // there yields null. An object without the key is decoded as the goal.
    val goal = ((value as? JsonObject)?.let { if (it.containsKey("goal")) it["goal"] else it }) as? JsonObject ?: return null
    return runCatching { decodeFromJsonElement(GoalSnapshot.serializer(), goal) }.getOrNull()
}

/**
 * Any status other than completed or in_progress, including unexpected ones, shows as idle.
 */
private fun todoStatusDot(status: String): StateDotState = when (status) {
    "completed" -> StateDotState.Done
    "in_progress" -> StateDotState.Running
    else -> StateDotState.Idle
}

private fun goalPhaseLabelRes(phase: GoalPhase): Int = when (phase) {
    GoalPhase.ACTIVE -> R.string.goal_phase_active
    GoalPhase.PAUSED -> R.string.goal_phase_paused
    GoalPhase.BLOCKED -> R.string.goal_phase_blocked
    GoalPhase.COMPLETE -> R.string.goal_phase_complete
    // An unknown phase is labelled with the no-goal string, not a phase name.
    GoalPhase.UNKNOWN -> R.string.goal_none
}

/**
 * Delegates to the SessionStore receiver function of the same name; this one takes the store as a
 * parameter, so the two do not clash.
 */
private suspend fun pauseGoal(store: SessionStore) {
    store.pauseGoal()
}

private suspend fun resumeGoal(store: SessionStore) {
    store.resumeGoal()
}

private suspend fun clearGoal(store: SessionStore) {
    store.clearGoal()
}

/** Saves the edited objective; a blank one is not sent. */
private suspend fun saveGoal(store: SessionStore, objective: MutableState<String>) {
    // The objective is trimmed first, so "  ship it " is sent as "ship it". A whitespace-only
    // draft sends nothing, and the dialog has already closed by then.
    val text = objective.value.trim()
    if (text.isNotEmpty()) store.editGoal(text)
}

/** A JSON string's text; null for anything else. */
private fun JsonElement.asString(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * The queued messages, one row each: the preview, its placement in [placementColor], and, unless
 * [blocked], a steer and a remove button (off while [busy]). Holding a row reports it to [onHold].
 */
@Composable
internal fun QueueRows(
    list: List<QueueItem>,
    blocked: Boolean,
    busy: () -> Boolean,
    onProcess: (QueueItem) -> Unit,
    onRemove: (QueueItem) -> Unit,
    onHold: (QueueItem) -> Unit,
    holdLabel: String,
    placementColor: Color,
) {
    val colors = DsTheme.colors
    list.forEach { item ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp)
                .holdable(label = holdLabel, onHold = { onHold(item) })
                .padding(start = 28.dp, top = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    item.previewText,
                    style = DsType.small13,
                    color = colors.labelSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(queuePlacementLabel(item.placement), style = DsType.caption11, color = placementColor)
            }
            // Steer is hidden for items that are already steering and whenever the queue is
            // blocked. Remove stays available for steering items.
            if (!blocked && item.placement != "steering") {
                DsIconButton(
                    icon = Icons.Outlined.Bolt,
                    contentDescription = stringResource(R.string.chat_queue_steer),
                    onClick = { onProcess(item) },
                    enabled = !busy(),
                )
            }
            if (!blocked) {
                DsIconButton(
                    icon = Icons.Outlined.Close,
                    contentDescription = stringResource(R.string.chat_queue_remove),
                    onClick = { onRemove(item) },
                    enabled = !busy(),
                )
            }
        }
    }
}
