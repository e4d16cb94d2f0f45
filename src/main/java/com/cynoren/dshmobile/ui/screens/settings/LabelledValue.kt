/*
 * Draws one full-width row of two texts. The label takes all the width left over through weight 1,
 * and the value keeps its natural width at the row's end, with a medium gap between them and tiny
 * padding above and below.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** A read-only settings row: [label] at the start, [value] at the end. */
@Composable
internal fun LabelledValue(label: String, value: String) {
    val c = DsTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(vertical = DsSpacing.tiny),
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.medium),
    ) {
        // In a Row, the unweighted value is measured first, so a long label wraps instead of
        // pushing the value off the row.
        Text(label, Modifier.weight(1f), color = c.labelSecondary, style = DsType.std14)
        Text(value, color = c.labelPrimary, style = DsType.std14)
    }
}
