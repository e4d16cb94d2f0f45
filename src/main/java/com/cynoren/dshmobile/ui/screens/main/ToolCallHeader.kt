/*
 * Draws the collapsed row of a tool call: icon, title, a one-line summary, optional elapsed time,
 * a status glyph and a turning chevron. Tap and hold write straight into expanded and holdOpen,
 * state the caller owns. The header therefore keeps only the chevron's animation for itself. The
 * status arrives as a DisclosureState and is mapped here to a text glyph and its color.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.ui.components.DisclosureState
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.clickableWithHold
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * Carries everything the header draws. expanded is both read, for the chevron and elapsed time,
 * and written by a tap, so the caller and this row always see the same toggle.
 */
internal class ToolCallHeader(
    private val holdLabel: String,
    private val holdOpen: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
    private val node: ToolCallNode,
    private val row: ToolRowModel,
    private val colors: DsColors,
    private val elapsed: String?,
    private val state: DisclosureState,
) {

    /**
     * Reads expanded.value during composition, so any write to it, from here or elsewhere,
     * recomposes the row and retargets the chevron animation.
     */
    @Composable
    fun Content() {
        // Chevron turns from 0 to 90 degrees as the row expands, animating on each toggle with the
        // shared chevron spec.
        val rotation by animateFloatAsState(
            targetValue = if (expanded.value) 90f else 0f,
            animationSpec = DsAnimations.chevron,
            label = "toolChevron"
        )

        // Tap toggles expansion and hold sets holdOpen; nothing here sets holdOpen back to false.
        // The 32dp minimum height keeps a usable touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 32.dp)
                .clickableWithHold(
                    holdLabel = holdLabel,
                    onClick = { expanded.value = !expanded.value },
                    onHold = { holdOpen.value = true },
                    role = Role.Button
                )
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // The read_image tool always gets the image icon, whatever its row variant maps to.
            Icon(
                imageVector = if (node.name == "read_image") FeatherIcons.image else row.variant.featherIcon(),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.labelTertiary
            )

            // Measured before the weighted summary, so the title takes its width first and the
            // summary gets only what remains.
            Text(
                text = row.title,
                style = DsType.small13,
                color = colors.labelSecondary
            )

            // Weight 1f gives the summary the leftover width, so it ellipsizes before the trailing
            // glyphs get squeezed. A null summary renders as empty text and keeps that slot.
            Text(
                text = row.summary.orEmpty(),
                style = DsType.caption11,
                color = colors.labelCaption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )

            // Elapsed time appears only while expanded, and only when one was supplied.
            if (expanded.value && elapsed != null) {
                // Sits between summary and glyph, so expanding narrows the summary's room by the
                // width of this text.
                Text(
                    text = elapsed,
                    style = DsType.caption11,
                    color = colors.labelCaption
                )
            }

            // Every state other than Error and Running shows the check mark.
            val statusGlyph = when (state) {
                DisclosureState.Error -> "!"
                DisclosureState.Running -> "…"
                else -> "✓"
            }
            // Only Error uses the error color; Running and done share the tertiary tint.
            val glyphColor = if (state == DisclosureState.Error) colors.error else colors.labelTertiary
            // The status is plain text in caption style rather than an icon, so it follows text
            // color and font scaling.
            Text(
                text = statusGlyph,
                style = DsType.caption11,
                color = glyphColor
            )

            // Rotating in the graphics layer turns the chevron without a new measure or layout
            // pass.
            Icon(
                imageVector = FeatherIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .graphicsLayer { rotationZ = rotation },
                tint = colors.labelTertiary
            )
        }
    }
}
