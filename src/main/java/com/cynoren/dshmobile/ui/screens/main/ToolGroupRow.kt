/*
 * Draws a run of tool calls in the transcript. ToolGroupRow pairs each call with its result by
 * call id, taken from the context's nodes. A lone call is drawn directly; otherwise the calls sit
 * under a disclosure header that counts them and their failures. ToolCallRow draws each call's
 * header from toolRowModel, its elapsed time from the context's event times, its details while
 * expanded and its hold menu while open. disclosureStateOf turns the pending, failed and running
 * flags into the header state for both, and filePathOf pulls out the file argument that the hold
 * menu is given.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.core.session.ToolResultNode
import com.cynoren.dshmobile.core.wire.wireJson
import com.cynoren.dshmobile.ui.components.DisclosureRow
import com.cynoren.dshmobile.ui.components.DisclosureState
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.formatDurationMs
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsTheme
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A run of tool calls. One call is drawn as its own row; several sit under a group header
 * ("3 tool calls · 1 failed") that expands to them, and starts expanded while one still runs.
 */
@Composable
fun ToolGroupRow(calls: List<ToolCallNode>, context: ChatNodeContext) {
    // Results are indexed by call id over all of the context's nodes and rebuilt only when that
    // node list changes; if two results share an id, associateBy keeps the later one.
    val results = remember(context.nodes) { context.nodes.filterIsInstance<ToolResultNode>().associateBy { it.callId } }
    // A lone call gets no group header: it is drawn as its own row and nothing below runs.
    if (calls.size == 1) {
        ToolCallRow(calls.single(), results[calls.single().callId], context)
        return
    }
    // A call counts as failed only when its result exists and is an error, so calls still waiting
    // add to pending, not to failed.
    val failed = calls.count { results[it.callId]?.isError == true }
    val pending = calls.any { results[it.callId] == null }
    // Keyed on the first call's seq, so the open state is saved per run of calls and survives
    // recreation through rememberSaveable.
    var expanded by rememberSaveable(calls.first().seq) { mutableStateOf(false) }
    val title = stringResource(R.string.chat_tool_group_count, calls.size)
    // Failure outranks pending in the header state, so a group with one failed call and one
    // unfinished call shows Error.
    DisclosureRow(
        title = title,
        subtitle = if (failed > 0) stringResource(R.string.chat_tool_group_failed, failed) else null,
        icon = FeatherIcons.layers,
        state = disclosureStateOf(pending, failed > 0, context.running),
        expanded = expanded,
        onClick = { expanded = !expanded },
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 12.dp)) {
            calls.forEach { call -> ToolCallRow(call, results[call.callId], context) }
        }
    }
}

/** The state of a call (or group) with no result yet ([pending]), with a failure, or done. */
private fun disclosureStateOf(pending: Boolean, failed: Boolean, running: Boolean): DisclosureState = when {
    // Checked first, so a failure wins over pending; with no failure, a missing result is Running
    // while context.running is true and Stopped once it is not, for example a call cut off when
    // the run ended.
    failed -> DisclosureState.Error
    pending -> if (running) DisclosureState.Running else DisclosureState.Stopped
    else -> DisclosureState.Idle
}

/**
 * One tool call: its header row (tap expands, hold opens the tool's actions) and, expanded, its
 * result's images, output, metadata and the events nested under it.
 */
@Composable
private fun ToolCallRow(call: ToolCallNode, result: ToolResultNode?, context: ChatNodeContext) {
    // Expansion is saved per call id and survives recreation, while the hold menu flag uses plain
    // remember and is closed again after recreation.
    val expanded = rememberSaveable(call.callId) { mutableStateOf(false) }
    val holdOpen = remember(call.callId) { mutableStateOf(false) }
    // The header model parses the arguments, so it is cached until the call or the working
    // directory changes.
    val row = remember(call, context.cwd) { toolRowModel(call, context.cwd) }
    // The time from the call to its result, when the log has both.
    val elapsed = result?.let { r ->
        val start = context.eventTimes[call.seq]
        val end = context.eventTimes[r.seq]
        // Both event times must be known and in order: start 1000 and end 3500 give
        // formatDurationMs(2500), while a missing time or an end before the start shows no
        // duration.
        if (start != null && end != null && end >= start) formatDurationMs(end - start) else null
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The header gets the MutableState holders themselves rather than their values, so it can
        // flip expansion and open the hold menu.
        ToolCallHeader(
            holdLabel = stringResource(R.string.hold_tool_actions),
            holdOpen = holdOpen,
            expanded = expanded,
            node = call,
            row = row,
            colors = DsTheme.colors,
            elapsed = elapsed,
            state = disclosureStateOf(result == null, result?.isError == true, context.running),
        ).Content()
        // The details are composed only while expanded, entering and leaving with the card
        // animations.
        AnimatedVisibility(
            visible = expanded.value,
            enter = DsAnimations.cardEnter,
            exit = DsAnimations.cardExit,
        ) {
            with(ToolCallDetails(result, call, context)) { Content() }
        }
    }
    if (holdOpen.value) {
        // Drawn after the column, outside the row's layout; dismissing clears holdOpen, which
        // drops the menu on the next composition.
        ToolHoldMenu(call, result, filePathOf(call), context, onDismiss = { holdOpen.value = false })
    }
}

/** The file a call works on (`file_path` or `path`), or null. */
private fun filePathOf(call: ToolCallNode): String? {
    // Arguments that fail to parse or are not a JSON object give no path.
    val args = runCatching { wireJson.parseToJsonElement(call.arguments) as? JsonObject }.getOrNull() ?: return null
    // file_path is tried before path; JSON null, non-primitive and blank values are skipped, so
    // {"file_path":"","path":"a.txt"} yields a.txt.
    return listOf("file_path", "path").firstNotNullOfOrNull { (args[it] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }
}
