/*
 * Draws the language picker's closed state as a rounded pill. The constructor fixes the colors, a
 * label map keyed by LanguageOption and the selected option, and invoke renders that option's
 * label beside a down arrow. It attaches no click handling of its own.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsType

internal class LanguageRowContent(
    private val colors: DsColors,
    private val labels: Map<LanguageOption, String>,
    private val current: LanguageOption,
) {

    // Pill showing the current language label followed by a dropdown arrow.
    @Composable
    operator fun invoke() {
        // Clip comes before background so the fill is cut to the pill shape. The border uses the
        // same shape so outline and fill line up, and padding comes last so it sits inside both.
        Row(
            modifier = Modifier
                .clip(DsShapes.pillFull)
                .background(colors.hoverSolid)
                .border(1.dp, colors.borderL2, DsShapes.pillFull)
                .padding(horizontal = DsSpacing.compact, vertical = DsSpacing.tiny),
            horizontalArrangement = Arrangement.spacedBy(DsSpacing.tiny),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = labels[current] ?: "",
                color = colors.labelPrimary,
                maxLines = 1,
                style = DsType.small13,
            )
            // With no content description, accessibility services read only the label text.
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = colors.labelSecondary,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}
