/*
 * Shows one automation task's title, prompt and schedule summary, stacked in the caller's column.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextDecoration
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

private class AutomationTaskDetails(
    private val task: AutomationTask,
) {
    @Composable
    fun ColumnScope.Content() {
        // The title is struck through only when status equals "inactive" exactly; any other
        // status, including a different letter case, shows it plain.
        Text(
            text = task.title,
            color = DsTheme.colors.labelPrimary,
            style = DsType.std14Strong,
            textDecoration = if (task.status == "inactive") TextDecoration.LineThrough else null,
        )
        // The prompt is capped at three lines, so longer prompts are cut off.
        Text(
            text = task.prompt,
            color = DsTheme.colors.labelSecondary,
            style = DsType.std14,
            maxLines = 3,
        )
        ScheduleSummary(task = task)
    }
}
