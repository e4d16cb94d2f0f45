/*
 * Filters automation tasks by status and by the trimmed search text, then picks the empty-state
 * message that fits an empty result.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.wire.dto.AutomationTask

/**
 * List model combining substring search with the status filter: a filter
 * with a non-null status keeps only tasks whose status equals it, and `ALL`
 * keeps every task. A task with a null status never matches a specific
 * filter. Search is case-insensitive over `title`, `prompt`, and `sessionId`.
 */
fun automationListModel(
    tasks: List<AutomationTask>,
    search: String = "",
    statusFilter: AutomationStatusFilter = AutomationStatusFilter.ALL,
): AutomationListModel {
    val q = search.trim()
    val filtered = tasks.filter { task ->
        val statusOk = statusFilter.status == null || task.status == statusFilter.status
        if (!statusOk) return@filter false
        // An empty query matches every task, since contains("") is true.
        task.title.contains(q, ignoreCase = true) ||
            task.prompt.contains(q, ignoreCase = true) ||
            task.sessionId.contains(q, ignoreCase = true)
    }
    // The checks run in order, so an INACTIVE filter with no query shows NO_INACTIVE_TASKS even
    // when there are no tasks at all; with a query it falls through to NO_TASKS or NO_MATCHES.
    val emptyState = when {
        filtered.isNotEmpty() -> null
        // No search text means this isn't a "no results" situation, the
        // filter itself just excludes everything.
        statusFilter == AutomationStatusFilter.INACTIVE && q.isEmpty() ->
            AutomationEmptyState.NO_INACTIVE_TASKS
        tasks.isEmpty() -> AutomationEmptyState.NO_TASKS
        else -> AutomationEmptyState.NO_MATCHES
    }
    return AutomationListModel(tasks = filtered, emptyState = emptyState)
}
