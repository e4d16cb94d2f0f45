/*
 * Shows at most one bottom sheet, chosen by the value in sheet, and wires each one to the store:
 * models, prompt history with paging of older events, agent presets, and subagents with the
 * followed child's transcript. Every sheet closes through the shared closeSheet lambda, which
 * nulls sheet so the next composition draws nothing here.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.wire.dto.AgentPresetListValue
import com.cynoren.dshmobile.core.wire.dto.SessionModelsValue
import com.cynoren.dshmobile.core.wire.dto.SubagentListEntry
import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.subagentIdOf
import com.cynoren.dshmobile.data.subagentModeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The chat screen's sheet picked in [sheet], over the screen; each closes by clearing [sheet]. The
 * subagents sheet shows the child whose transcript the store follows.
 * Picking a prompt of the history closes it and hands its seq to [onPickHistory]; "Use text"
 * hands the prompt to [onUseText].
 */
@Composable
internal fun ChatSheetHost(
    sheet: MutableState<ChatSheet?>,
    store: SessionStore,
    scope: CoroutineScope,
    models: SessionModelsValue?,
    conversation: ConversationSnapshot?,
    eventTimes: Map<Long, Long?>,
    loadingOlder: MutableState<Boolean>,
    loadOlderFailed: MutableState<Boolean>,
    agentPresets: AgentPresetListValue?,
    currentSession: SessionRow?,
    subagents: List<SubagentListEntry>,
    onPickHistory: (Long) -> Unit,
    onUseText: (String) -> Unit,
) {
    val closeSheet = { sheet.value = null }
    when (sheet.value) {
        ChatSheet.Models -> ModelsSheet(models, store, onDismiss = closeSheet)
        ChatSheet.History -> {
            // History entries are rebuilt only when the nodes, the running flag or the event times
            // change, not on every recomposition; a null conversation gives an empty, not-running
            // list.
            val entries = remember(conversation?.nodes, conversation?.running, eventTimes) {
                historyEntries(conversation?.nodes.orEmpty(), conversation?.running == true, eventTimes)
            }
            // A pick clears sheet before onPickHistory runs, so the sheet is gone while the jump
            // happens; older pages load in scope and update loadingOlder and loadOlderFailed,
            // which this sheet reads.
            HistorySheet(
                entries = entries,
                hasMore = conversation?.hasMore == true,
                loadingOlder = loadingOlder.value,
                loadOlderFailed = loadOlderFailed.value,
                onLoadOlder = { scope.launch { loadOlderPage(store, loadingOlder, loadOlderFailed) } },
                onPick = { seq ->
                    sheet.value = null
                    onPickHistory(seq)
                },
                onDismiss = closeSheet,
                onUseText = onUseText,
            )
        }
        // selectable is false when no session is open or the session already has a prompt; a
        // missing preset list or a null modeSelectionEnabled still counts as allowed, since only
        // an explicit false blocks it.
        ChatSheet.Presets -> PresetsSheet(
            presets = agentPresets,
            current = currentSession?.agentPreset,
            // A preset is chosen before the session's first prompt, where the host lets sessions choose.
            selectable = currentSession?.blank == true && agentPresets?.modeSelectionEnabled != false,
            store = store,
            onDismiss = closeSheet,
        )
        ChatSheet.Subagents -> {
            // The child transcript is collected only while this branch is composed, that is while
            // the subagents sheet is open. Its mode comes from the entry whose id matches the
            // child's session id, and is null when none matches.
            val child by store.subagentConversation.collectAsStateWithLifecycle()
            SubagentsSheet(
                store = store,
                entries = subagents,
                conversation = child,
                mode = child?.let { c -> subagentModeOf(subagents.firstOrNull { subagentIdOf(it) == c.sessionId }) },
                onDismiss = closeSheet,
            )
        }
        // The composer's own sheet is hosted with the composer.
        ChatSheet.Commands, null -> Unit
    }
}

