/*
 * Renders a plugin inspection as text rows in a column: title, optional description, status
 * notice, optional error, then diagnostics.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.PluginInspection
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

@Composable
internal fun ColumnScope.InspectionDetails(inspected: PluginInspection) {
    // A null name or version is dropped before joining, so no stray separator appears.
    Text(
        text = listOfNotNull(inspected.name, inspected.version)
            .joinToString(" · ") { technicalDisplay(it) },
        color = DsTheme.colors.labelPrimary,
        style = DsType.std14Strong,
    )
    inspected.description?.let {
        Text(it, color = DsTheme.colors.labelSecondary, style = DsType.std14)
    }
    // Only the exact status "accepted" picks the inspected text; any other or null status shows
    // the notice.
    Text(
        stringResource(if (inspected.status == "accepted") R.string.ux_a_inspected else R.string.ux_a_inspect_notice),
        color = DsTheme.colors.labelSecondary,
        style = DsType.small13,
    )
    // Shown when either field is set, but the message is chosen from problem alone.
    if (inspected.problem != null || inspected.reason != null) {
        Text(
            stringResource(pluginReason(inspected.problem)),
            color = DsTheme.colors.error,
            style = DsType.small13,
        )
    }
    FeatureDiagnostics(listOfNotNull(inspected.status, inspected.problem, inspected.reason).joinToString("\n"))
}
