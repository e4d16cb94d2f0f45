package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.wire.dto.AgentPresetEntry
import com.cynoren.dshmobile.data.SessionStore

// Select an agent preset, then dismiss only if the selection succeeded.
internal suspend fun SessionStore.selectPresetAndDismiss(entry: AgentPresetEntry, onDismiss: () -> Unit) {
    // A false result leaves the sheet open, because onDismiss never runs.
    if (selectAgentPreset(entry.id)) onDismiss()
}
