/*
 * Draws a segmented control: a rounded track holding one selectable box per segment, with the
 * chosen segment raised. Selection is entirely up to the caller. The control only reports taps on
 * unselected segments through onSelect and redraws when selected changes. Each segment's
 * background colour animates on its own. The enabled flag both blocks taps and dims every label.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * A row of mutually exclusive [segments] in a track; the one whose value is [selected] is raised
 * (none while [selected] is null).
 * Tapping another reports its value through [onSelect]. [equalWidth] gives every segment the same
 * width within the width [modifier] sets; [fill] also stretches the control to the full width.
 * Labels keep to [maxLines] lines; each segment is at least [minHeight] tall.
 */
@Composable
fun DsSegmented(
    segments: List<DsSegment>,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    role: Role = Role.RadioButton,
    enabled: Boolean = true,
    fill: Boolean = false,
    minHeight: Dp = 32.dp,
    maxLines: Int = 1,
    equalWidth: Boolean = false,
) {
    val c = DsTheme.colors
    Row(
        modifier = modifier
            .then(if (fill) Modifier.fillMaxWidth() else Modifier)
            .clip(DsShapes.menu)
            .background(c.bgModulePlatform)
            .padding(2.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A segment's value is never null, so a null selected raises none. Segments that share the
        // selected value are all raised.
        segments.forEach { segment ->
            val isSelected = segment.value == selected
            // Each segment animates its own background between the raised layer colour and the
            // track colour.
            val background by animateColorAsState(
                if (isSelected) c.bgLayer1 else c.bgModulePlatform,
                DsAnimations.tabSwapColor,
                label = "segmentFill",
            )
            // Weight 1 splits the Row evenly. For example, a 300dp track loses 4dp to padding and
            // 4dp to the two gaps between three segments, leaving 97.3dp each.
            Box(
                modifier = Modifier
                    .then(if (fill || equalWidth) Modifier.weight(1f) else Modifier)
                    .heightIn(min = minHeight)
                    .clip(DsShapes.row)
                    .background(background)
                    .selectable(selected = isSelected, enabled = enabled, role = role) {
                        // Tapping the segment already selected does nothing, so onSelect fires
                        // only when the choice changes.
                        if (!isSelected) onSelect(segment.value)
                    }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    segment.label,
                    color = when {
                        // The disabled colour takes priority, so a selected segment in a disabled
                        // control is dimmed like the rest.
                        !enabled -> c.labelDimmed
                        isSelected -> c.labelPrimary
                        else -> c.labelTertiary
                    },
                    style = if (isSelected) DsType.small13Strong else DsType.small13,
                    textAlign = TextAlign.Center,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
