/*
 * Renders a bottom sheet that lists a session's subagents and, when a child is selected, shows its
 * transcript and controls to message or interrupt it. The selected child is whatever
 * `conversation` holds: its `sessionId` is the key for the per-child composer state, the
 * attachment scope and the workspace panels. Tapping a row launches
 * `openSubagentTranscriptAction`. The transcript is opened again each time the connection reaches
 * CONNECTED, and it is released when the sheet leaves composition. Messaging, the placement choice
 * and the queue dock appear only when `mode` is "continuable"; any other mode shows a read-only
 * note.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.core.session.ChatNode
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.core.wire.dto.SubagentListEntry
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.interruptSubagent
import com.cynoren.dshmobile.data.promptSubagent
import com.cynoren.dshmobile.data.subagentIdOf
import com.cynoren.dshmobile.ui.components.DsBottomSheet
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsPill
import com.cynoren.dshmobile.ui.components.DsSegment
import com.cynoren.dshmobile.ui.components.DsSegmented
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.LocalFileOpener
import com.cynoren.dshmobile.ui.components.MarkdownText
import com.cynoren.dshmobile.ui.components.StateDot
import com.cynoren.dshmobile.ui.components.StateDotState
import com.cynoren.dshmobile.ui.components.UserBubble
import com.cynoren.dshmobile.ui.media.LocalAttachmentScope
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

import kotlinx.coroutines.launch

/**
 * Subagent sheet plus the selected child's transcript. Attachments and workspace opens are scoped to the
 * selected child's session.
 */
@Composable
fun SubagentsSheet(
    store: SessionStore,
    entries: List<SubagentListEntry>,
    conversation: ConversationSnapshot?,
    mode: String?,
    onDismiss: () -> Unit,
) {
    // Releases the child transcript when the sheet leaves composition or the `store` instance
    // changes, so the subscription does not outlive the sheet.
    DisposableEffect(store) { onDispose { store.releaseSubagentTranscript() } }
    // Set by the Workspace button or by opening a file from the transcript, and read at the bottom
    // to show `WorkspacePanels`. It is not keyed on `childId`, so it stays set when the selection
    // changes.
    val childWorkspace = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val c = DsTheme.colors
    // Null when no child is selected. A null id disables sending, interrupting and the workspace
    // panel.
    val childId = conversation?.sessionId
    val connection by store.connectionState.collectAsStateWithLifecycle()
    // Keyed only on the phase, so this runs on every phase change but acts only on CONNECTED.
    // After a reconnect the selected child's transcript is requested again. A change of child
    // alone does not rerun it; the row click opens that transcript.
    LaunchedEffect(connection.phase) {
        if (connection.phase == ConnectionPhase.CONNECTED) childId?.let { store.openSubagentTranscript(it) }
    }
    // Keyed on `childId`, so switching from one child to another discards the unsent draft and
    // resets the three flags below.
    val draft = remember(childId) { mutableStateOf("") }
    val sending = remember(childId) { mutableStateOf(false) }
    // Holds "queue" or "steer", matching the segment ids below. It is passed to `promptSubagent`
    // as the placement.
    val queuePlacement = remember(childId) { mutableStateOf("queue") }
    // Passed to `QueueDock` as a mutable state. While it is true, the input, placement picker,
    // interrupt and send controls are disabled.
    val queueRemovals = remember(childId) { mutableStateOf(false) }
    val queueMap by store.sessionQueues.collectAsStateWithLifecycle()
    // Null when the selected child is not in `entries`. In that case `selectedRunning` is false
    // and the interrupt button stays hidden.
    val selectedChild = entries.firstOrNull { subagentIdOf(it) == childId }
    val selectedRunning = selectedChild != null && subagentRunning(selectedChild)
    // The badge shows the entry count only when there is at least one entry. For zero entries it
    // is null.
    DsBottomSheet(
        title = stringResource(R.string.subagents_title),
        onDismiss = onDismiss,
        badge = entries.size.takeIf { it > 0 }?.toString(),
    ) {
        // The list and transcript share one column capped at 460dp, which scrolls when content is
        // taller.
        Column(
            Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
        ) {
            if (entries.isEmpty()) {
                Text(stringResource(R.string.subagents_empty), color = c.labelTertiary, style = DsType.caption11)
            }
            for (entry in entries) {
                val id = subagentIdOf(entry)
                // An entry whose id resolves to null does nothing on click. The launch uses the
                // sheet's coroutine scope, so it is cancelled if the sheet leaves composition.
                SubagentRow(entry, selected = id == childId) { id?.let { scope.launch { openSubagentTranscriptAction(store, it) } } }
            }
            // With a selected child but no nodes yet, a loading label is shown instead of an empty
            // transcript.
            conversation?.let { child ->
                if (child.nodes.isEmpty()) {
                    Text(stringResource(R.string.common_loading), color = c.labelTertiary, style = DsType.caption11)
                } else {
                    Column(Modifier.padding(vertical = DsSpacing.small)) {
                        // Attachments resolve against the pair (active host key or "", child
                        // session id). Opening a file routes the path into that child's panels and
                        // raises the workspace flag, so the panel appears for the same key used at
                        // the bottom.
                        CompositionLocalProvider(
                            LocalAttachmentScope provides ((store.activeHostKey ?: "") to child.sessionId),
                            LocalFileOpener provides { path ->
                                store.panels[ComposerKey(store.activeHostKey ?: "", child.sessionId)].open(path)
                                childWorkspace.value = true
                            },
                        ) {
                            for (node in child.nodes) SubagentTranscriptRow(node)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
                    if (mode == "continuable") {
                        DsSegmented(
                            segments = listOf(
                                DsSegment("queue", stringResource(R.string.chat_queue_placement_queued)),
                                DsSegment("steer", stringResource(R.string.chat_queue_placement_steering)),
                            ),
                            selected = queuePlacement.value,
                            onSelect = { queuePlacement.value = it },
                            enabled = !sending.value && !queueRemovals.value,
                        )
                    }
                    // Pushes the Workspace button to the row's end whether or not the placement
                    // picker is present.
                    Spacer(Modifier.weight(1f))
                    DsButton(
                        text = stringResource(R.string.panel_workspace),
                        onClick = { childWorkspace.value = true },
                        variant = DsButtonVariant.Outline,
                        size = DsButtonSize.Small,
                        icon = FeatherIcons.folder,
                    )
                }
                if (mode == "continuable") {
                    // Shows the queue for the child's own session, or an empty list when
                    // `queueMap` has no entry for it.
                    QueueDock(queueMap[child.sessionId].orEmpty(), store, Modifier, child.sessionId, sending.value, queueRemovals)
                }
                if (mode != "continuable") {
                    Text(stringResource(R.string.subagents_readonly), color = c.labelTertiary, style = DsType.caption11)
                } else {
                    // Shared by Enter, the IME Send action and the send button. `sending` is set
                    // before the launch, so a second trigger during the request is ignored by the
                    // guard.
                    fun send() {
                        val text = draft.value
                        if (text.isNotBlank() && childId != null && !sending.value && !queueRemovals.value) {
                            sending.value = true
                            scope.launch {
                                try {
                                    // The placement is read at send time, so changing it during a
                                    // request affects only later sends.
                                    val accepted = store.promptSubagent(childId, text, queuePlacement.value)
                                    // Only clear the field if it still holds the text that was sent.
                                    if (accepted && draft.value == text) draft.value = ""
                                } finally {
                                    // Runs even if `promptSubagent` throws or the coroutine is
                                    // cancelled, so the input is never left disabled.
                                    sending.value = false
                                }
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextField(
                            value = draft.value,
                            onValueChange = { draft.value = it },
                            modifier = Modifier.weight(1f).onPreviewKeyEvent { event ->
                                // Bare Enter sends; Shift or Ctrl with Enter is left to the text field.
                                if (event.type != KeyEventType.KeyDown || event.key != Key.Enter || event.isShiftPressed || event.isCtrlPressed) {
                                    // Returning false passes the key on, so Shift+Enter and
                                    // Ctrl+Enter reach the field normally.
                                    return@onPreviewKeyEvent false
                                }
                                // Consuming the event keeps a bare Enter from also inserting a
                                // newline.
                                send()
                                true
                            },
                            enabled = !sending.value && !queueRemovals.value,
                            placeholder = { Text(stringResource(R.string.subagents_message)) },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(onSend = { send() }),
                            colors = dialogTextFieldColors(),
                        )
                        Spacer(Modifier.width(DsSpacing.small))
                        // Shown only while the selected child appears in `entries` and reports
                        // running.
                        if (selectedRunning) {
                            DsButton(
                                text = stringResource(R.string.subagents_interrupt),
                                onClick = { childId?.let { scope.launch { store.interruptSubagent(it) } } },
                                variant = DsButtonVariant.Danger,
                                size = DsButtonSize.Small,
                                enabled = !sending.value && !queueRemovals.value,
                            )
                        }
                        // An icon-only button; its enabled rule repeats the guards in `send()`, so
                        // the button and keyboard paths accept the same input.
                        DsButton(
                            text = "",
                            onClick = { send() },
                            icon = Icons.Filled.ArrowUpward,
                            variant = DsButtonVariant.Info,
                            enabled = draft.value.isNotBlank() && childId != null && !sending.value && !queueRemovals.value,
                        )
                    }
                }
            }
        }
    }
    // Drawn outside the sheet content. It uses the same `ComposerKey` as the file opener, and
    // closing it clears the flag.
    if (childWorkspace.value && childId != null) {
        WorkspacePanels(store, store.panels[ComposerKey(store.activeHostKey ?: "", childId)], { childWorkspace.value = false })
    }
}

/**
 * Draws one list row: a running or idle dot, a one-line label that falls back to the id and then
 * to an empty string, a kind pill for known variants, and a check mark when `selected`. External
 * children get a pill but the row is not clickable.
 */
@Composable
private fun SubagentRow(entry: SubagentListEntry, selected: Boolean, onClick: () -> Unit) {
    val c = DsTheme.colors
    // Any variant not listed here yields null, and that row shows no pill.
    val kind = when (entry) {
        is SubagentListEntry.ChildOneShot -> stringResource(R.string.subagents_oneshot)
        is SubagentListEntry.ChildContinuable -> stringResource(R.string.subagents_continuable)
        is SubagentListEntry.ChildExternal -> stringResource(R.string.alpha2_external)
        else -> null
    }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = entry !is SubagentListEntry.ChildExternal, onClick = onClick).padding(vertical = DsSpacing.xsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StateDot(if (subagentRunning(entry)) StateDotState.Running else StateDotState.Idle)
        Spacer(Modifier.width(DsSpacing.small))
        Text(subagentLabel(entry) ?: subagentIdOf(entry).orEmpty(), Modifier.weight(1f), color = c.labelPrimary, style = DsType.small13, maxLines = 1, overflow = TextOverflow.Ellipsis)
        kind?.let { DsPill(text = it) }
        if (selected) {
            Spacer(Modifier.width(DsSpacing.xsmall))
            Icon(Icons.Filled.Check, contentDescription = null, tint = c.accent, modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * Renders user messages as bubbles and assistant messages as markdown. Assistant nodes with blank
 * text, and any other node type, render nothing.
 */
@Composable
private fun SubagentTranscriptRow(node: ChatNode) {
    when (node) {
        is UserMessageNode -> UserBubble(node.previewText)
        is AssistantMessageNode -> if (node.plainText.isNotBlank()) MarkdownText(node.plainText)
    }
}
