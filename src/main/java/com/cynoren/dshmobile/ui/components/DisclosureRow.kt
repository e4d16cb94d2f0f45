/*
 * Draws a single-line row with an optional chevron, a status or icon marker, a title and an
 * optional subtitle, and an animated body that shows below it when expanded. The caller owns the
 * expanded flag: the row reports taps through onClick and redraws from the expanded value it is
 * given. One interaction source feeds both hover tracking and the click handler, so hovering tints
 * the chevron. The state value takes priority over the icon for the leading marker, and the
 * Running state also puts a shimmer on the title. A preview renders each state inside the app
 * theme.
 */
package com.cynoren.dshmobile.ui.components

import android.content.res.Configuration
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import com.cynoren.dshmobile.ui.theme.DshTheme

/**
 * Centres its content in a fixed 16dp square, so markers of different sizes (the 14dp error mark,
 * the padded pause pill, a 16dp icon) leave the title at the same horizontal offset.
 */
@Composable
private fun LeadingSlot(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.size(16.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

// ── Main composable ──────────────────────────────────────────────────────────

@Composable
fun DisclosureRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    state: DisclosureState = DisclosureState.Idle,
    expanded: Boolean = false,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onHold: (() -> Unit)? = null,
    holdLabel: String = "",
    content: @Composable (() -> Unit)? = null,
) {
    // Read once from the theme and reused for every tint below.
    val colors = DsTheme.colors

    // remember keeps the same source across recompositions, so hover state is not lost each time
    // the row redraws.
    val interactionSource = remember { MutableInteractionSource() }
    // This only changes when hoverable is attached, which happens only when onClick is non-null,
    // so rows without onClick never show the hover tint.
    val isHovered by interactionSource.collectIsHoveredAsState()

    // The hold case is checked first, because it needs both callbacks. An onHold given without
    // onClick falls to the else branch and gets no click handling at all.
    val clickModifier = when {
        // The hold handler receives the same interaction source, so hover and press tracking stay
        // on one source.
        onClick != null && onHold != null ->
            Modifier.hoverable(interactionSource).clickableWithHold(
                holdLabel = holdLabel, onHold = onHold,
                role = Role.Button, interactionSource = interactionSource, onClick = onClick,
            )
        // The plain tap case uses the indication supplied by LocalIndication and announces the row
        // as a button.
        onClick != null ->
            Modifier.hoverable(interactionSource).clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
        else -> Modifier
    }

    // The caller's modifier wraps the row and the body together, so padding passed in applies to
    // both.
    Column(modifier = modifier) {
        // ── Row ────────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 24.dp)
                .then(clickModifier)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chevron — only shown when expandable (has onClick)
            if (onClick != null) {
                // Rotates from 0 degrees when collapsed to 90 when expanded, animated with the
                // chevron spec. This runs only inside the onClick branch, so rows that are not
                // clickable hold no animation state.
                val chevronRotation by animateFloatAsState(
                    targetValue = if (expanded) 90f else 0f,
                    animationSpec = DsAnimations.chevron,
                    label = "chevron",
                )
                // The rotation is applied in graphicsLayer, so it changes only how the icon is
                // drawn and not the layout. The title carries the meaning, so the icon has no
                // content description.
                Icon(
                    imageVector = FeatherIcons.chevronRight,
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .graphicsLayer { rotationZ = chevronRotation },
                    tint = if (isHovered) colors.labelSecondary else colors.labelTertiary,
                )
                // The chevron takes 14dp plus this 4dp gap, for 18dp in front of the leading slot.
                Spacer(Modifier.width(4.dp))
            }

            // Leading accessory in a 16dp slot.
            // Rows without a chevron reserve the slot even when there is no accessory.
            when {
                // The order of the branches matters: Error and Stopped replace any icon, while
                // Idle and Running fall through to the icon check.
                state == DisclosureState.Error ->
                    LeadingSlot { ScribbleX(color = colors.red, size = 14.dp) }
                state == DisclosureState.Stopped ->
                    LeadingSlot {
                        // The pill is 4 + 8 + 4 = 16dp wide, filling the slot's width, and 2 + 8 +
                        // 2 = 12dp tall.
                        Box(
                            modifier = Modifier
                                .background(colors.labelTertiary, CircleShape)
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(FeatherIcons.pause, null, modifier = Modifier.size(8.dp),
                                tint = colors.white)
                        }
                    }
                // Reached only in the Idle or Running state, so an icon never shows together with
                // the error or stopped marker.
                icon != null ->
                    LeadingSlot {
                        Icon(icon, null, modifier = Modifier.size(16.dp), tint = colors.labelSecondary)
                    }
                // Reserve the slot only when the row has no chevron
                onClick == null -> Spacer(Modifier.size(16.dp))
                // else: no accessory, no reserved slot
            }

            // With 4dp row padding, the title starts at 4 + 16 + 8 = 28dp on a row without a
            // chevron. A clickable row with an icon puts it at 4 + 14 + 4 + 16 + 8 = 46dp.
            Spacer(Modifier.width(8.dp))

            // Title
            val titleModifier = if (state == DisclosureState.Running)
                // Only the Running state gets the shimmer brush. Every other state leaves the
                // title unchanged.
                Modifier.shimmer(runningBrush(colors))
            else Modifier

            // With fill = false the title can be narrower than its share. When a subtitle with
            // weight 1f is present, the two split the remaining width, so a long title ellipsizes
            // at about half. Without a subtitle, the title can use all of the remaining width.
            Text(
                text = title,
                modifier = Modifier.weight(1f, fill = false).then(titleModifier),
                style = DsType.std14,
                color = colors.labelSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // Subtitle + dot separator
            if (subtitle != null) {
                // The dots form a 5dp square, so with 6dp on each side the separator takes 17dp.
                Spacer(Modifier.width(6.dp))
                TwoByTwoDots(colors.labelDimmed)
                Spacer(Modifier.width(6.dp))
                // Weight 1f with fill makes the subtitle take its whole share and ellipsize past
                // it.
                Text(
                    text = subtitle,
                    modifier = Modifier.weight(1f),
                    style = DsType.std14,
                    color = colors.labelTertiary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // ── Expandable body ────────────────────────────────────────────────
        AnimatedVisibility(
            visible = expanded && content != null,
            enter = expandVertically(animationSpec = DsAnimations.expand) + fadeIn(animationSpec = DsAnimations.fade),
            exit = shrinkVertically(animationSpec = DsAnimations.expand) + fadeOut(animationSpec = DsAnimations.fade),
        ) {
            // The body is shown only when expanded is true and content was supplied. It expands
            // and fades in together, and shrinks and fades out together. The safe call is needed
            // because content is nullable.
            Column { content?.invoke() }
        }
    }
}

// ── Running shimmer brush ────────────────────────────────────────────────────

private fun runningBrush(colors: DsColors) = Brush.linearGradient(
    colors = listOf(
        Color.Transparent,
        Color.White.copy(alpha = 0.50f),
        Color.Transparent,
    ),
)

// ── 2×2 dot separator ────────────────────────────────────────────────────────

@Composable
private fun TwoByTwoDots(color: Color) {
    // Two rows of two 2dp round dots with 1dp gaps, giving a 5dp by 5dp block.
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        repeat(2) {
            Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
                repeat(2) {
                    // Clipping before background makes each dot draw as a circle rather than a
                    // square.
                    Box(modifier = Modifier.size(2.dp).clip(CircleShape).background(color))
                }
            }
        }
    }
}

// ── Preview ──────────────────────────────────────────────────────────────────

@Preview(name = "DisclosureRow", showBackground = true,
    backgroundColor = 0xFF0C0C10, uiMode = Configuration.UI_MODE_NIGHT_YES)
/**
 * Rendered in night mode on a dark background, to match the dark palette the rows are tinted for.
 */
@Composable
private fun DisclosureRowPreview() {
    // DshTheme supplies the DsTheme.colors value that each row reads.
    DshTheme {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            SectionHeader("States")
            GroupedCard {
                // No onClick, so this row has no chevron and reserves an empty 16dp slot instead.
                DisclosureRow(
                    title = "idle — compact",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
                // With onClick set, the chevron shows next to the icon, pointing right because
                // expanded is false.
                DisclosureRow(
                    title = "idle — with icon",
                    icon = FeatherIcons.info,
                    onClick = {},
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
                // The Running state puts the shimmer on the title and leaves the slot empty.
                DisclosureRow(
                    title = "running",
                    state = DisclosureState.Running,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
                DisclosureRow(
                    title = "error",
                    state = DisclosureState.Error,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
                DisclosureRow(
                    title = "stopped",
                    state = DisclosureState.Stopped,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }

            SectionHeader("Expanded · With Subtitle")
            GroupedCard {
                // Expanded with content, so the chevron is rotated 90 degrees and the progress
                // body is visible. The subtitle splits the width with the title.
                DisclosureRow(
                    title = "Send DOC",
                    subtitle = "DOS_FINAL.docx",
                    expanded = true,
                    onClick = {},
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    content = {
                        InlineProgressBar(progress = 0.42f,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp))
                    },
                )
                // No subtitle, so the title is the only weighted child and may use the full
                // remaining width.
                DisclosureRow(
                    title = "Open downloads",
                    expanded = true,
                    onClick = {},
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    content = {
                        Text(
                            "3 files waiting",
                            style = DsType.std12,
                            color = DsTheme.colors.labelTertiary,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    },
                )
            }
        }
    }
}
