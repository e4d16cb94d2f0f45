package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.wire.dto.SubagentListEntry

/** Whether the subagent [entry] runs a turn now; an entry of an unknown kind does not. */
internal fun subagentRunning(entry: SubagentListEntry): Boolean = when (entry) {
    is SubagentListEntry.ChildOneShot -> entry.running
    is SubagentListEntry.ChildContinuable -> entry.running
    is SubagentListEntry.ChildExternal -> entry.running
    else -> false
}

/** The label the subagent [entry] was given, or null. */
internal fun subagentLabel(entry: SubagentListEntry): String? = when (entry) {
    is SubagentListEntry.ChildOneShot -> entry.label
    is SubagentListEntry.ChildContinuable -> entry.label
    is SubagentListEntry.ChildExternal -> entry.label
    else -> null
}
