/*
 * Draws the chat screen header as a column of up to three rows. The first row holds the drawer
 * button, the model chip, an optional history button, a run-status pill and an optional details
 * button. The second row holds the session title with preset and subagent chips. The third row
 * holds a Chat/Trajectory segmented control with a workspace button. ChatTopBar keeps no state of
 * its own: every value arrives as a parameter and every tap is passed on to a caller lambda.
 * ModelChip resolves the current provider, model and effort ids against the available groups to
 * get display names. ChatTabRow converts between ChatTab and two private string keys for
 * DsSegmented.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.SessionModelsValue
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.DsSegment
import com.cynoren.dshmobile.ui.components.DsSegmented
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.StateDot
import com.cynoren.dshmobile.ui.components.StateDotState
import com.cynoren.dshmobile.ui.components.pressScale
import com.cynoren.dshmobile.ui.components.skeleton
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** Top bar run status pill; the label is shown only while running. */
@Composable
private fun RunStatus(running: Boolean) {
    val d = DsTheme.colors
    // The label is resolved in both states, even though the idle label is never drawn as text,
    // because it also serves as the accessibility description below.
    val label = stringResource(if (running) R.string.chat_status_running else R.string.chat_status_idle)
    // Clipping comes before the background so the tint fills the pill shape. animateContentSize
    // sits before the inner padding, so both the padding change (tiny to compact) and the
    // appearing text are animated as a size change.
    Row(
        modifier = Modifier
            .padding(horizontal = DsSpacing.tiny)
            .clip(DsShapes.pillFull)
            .background(if (running) d.accentTertiary else Color.Transparent)
            .animateContentSize(animationSpec = DsAnimations.expand)
            .padding(horizontal = if (running) DsSpacing.compact else DsSpacing.tiny, vertical = DsSpacing.tiny)
            .clearAndSetSemantics {
                // clearAndSetSemantics replaces the child Text's semantics with this one
                // description, so a screen reader hears a single label in both states. The polite
                // live region announces running/idle changes without interrupting other speech.
                contentDescription = label
                liveRegion = LiveRegionMode.Polite
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The dot is always present, so the idle state shows only a dot inside a transparent pill.
        StateDot(if (running) StateDotState.Running else StateDotState.Idle)
        if (running) {
            Text(label, color = d.accent, maxLines = 1, style = DsType.small13Strong)
        }
    }
}

/**
 * Stateless header; it recomposes from its parameters and forwards each click unchanged. A null
 * value shows the model placeholder, hideDetails removes the info button, and showHistory adds the
 * list button.
 */
@Composable
fun ChatTopBar(
    title: String,
    running: Boolean,
    value: SessionModelsValue?,
    presetName: String?,
    subagentCount: Int,
    /** Hides the details button. */
    hideDetails: Boolean,
    tab: ChatTab,
    onOpenDrawer: () -> Unit,
    onOpenModels: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenPresets: () -> Unit,
    onOpenSubagents: () -> Unit,
    onOpenDetails: () -> Unit,
    onTabChange: (ChatTab) -> Unit,
    onOpenWorkspace: () -> Unit,
    workspaceEnabled: Boolean,
    /** Shows the history button next to the model chip. */
    showHistory: Boolean,
    modifier: Modifier = Modifier,
) {
    val d = DsTheme.colors
    Column(modifier.fillMaxWidth().background(d.bgBase)) {
        // Row 1: ☰ │ model chip + history │ [status chip] │ ⓘ
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = DsSpacing.tiny),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsIconButton(
                FeatherIcons.menu,
                stringResource(R.string.chatlist_open),
                onOpenDrawer,
                tint = d.labelSecondary,
                iconSize = 18.dp,
            )
            // This inner row takes whatever width remains after the menu button, status pill and
            // details button. Inside it, weight(1f, fill = false) lets the model chip shrink and
            // ellipsize so the history button stays visible, without stretching the chip when its
            // text is short.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ModelChip(value, onOpenModels, Modifier.weight(1f, fill = false))
                if (showHistory) {
                    DsIconButton(
                        FeatherIcons.list,
                        stringResource(R.string.chat_history_title),
                        onOpenHistory,
                        tint = d.labelSecondary,
                        iconSize = 18.dp,
                    )
                }
            }
            RunStatus(running)
            if (!hideDetails) {
                DsIconButton(
                    FeatherIcons.info,
                    stringResource(R.string.chat_details_title),
                    onOpenDetails,
                    iconSize = 18.dp,
                    tint = d.labelTertiary,
                )
            }
        }
        // Row 2: session title + meta chips (preset/subagents)
        if (title.isNotBlank() || presetName != null || subagentCount > 0) {
            // The row is composed only when there is something to show. For example, a blank
            // title, a null preset and 0 subagents omit it entirely. The title's weight(1f) pushes
            // the chips to the end, even when the title is blank.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = DsSpacing.medium, vertical = DsSpacing.tiny),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DsSpacing.tiny),
            ) {
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = d.labelPrimary,
                    style = DsType.std14Strong,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The preset chip appears for any non-null presetName. The subagent chip shows the
                // count as text, so 3 shows "3", while 0 or a negative count hides it.
                presetName?.let { MetaChip(Icons.Outlined.Dashboard, it, onOpenPresets) }
                if (subagentCount > 0) {
                    MetaChip(Icons.Outlined.Groups, subagentCount.toString(), onOpenSubagents)
                }
            }
        }
        // Row 3: Chat / Trajectory segmented tab row.
        ChatTabRow(tab, onTabChange, onOpenWorkspace, workspaceEnabled)
    }
}

/**
 * Pill button naming the session's current model, with an effort suffix when one resolves and a
 * warning dot when the value is not routable.
 */
@Composable
private fun ModelChip(
    value: SessionModelsValue?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val d = DsTheme.colors
    // While value is null, a fixed 120×14 dp skeleton box is drawn instead, with no click handler,
    // and the function returns early.
    if (value == null) {
        Box(
            modifier.padding(horizontal = DsSpacing.small).width(120.dp).height(14.dp)
                .skeleton(d.bgLayer2, d.hover),
        )
        return
    }
    val cur = value.current
    // Each lookup depends on the previous one: group by provider id, then model by id within that
    // group, then effort by id within that model's reasoning efforts. Any miss yields null for
    // every later step.
    val group = value.groups.firstOrNull { it.id == cur.provider }
    val model = group?.models?.firstOrNull { it.id == cur.model }
    val effort = model?.reasoning?.efforts?.firstOrNull { it.id == cur.reasoningEffort }
    // If the provider or model id is not found, the name falls back to
    // cur.model.technicalDisplay() and no effort label is shown.
    val modelName = model?.name ?: cur.model.technicalDisplay()
    // One remembered interaction source is shared by pressScale and clickable, so the scale effect
    // reacts to the same presses that trigger the ripple and the click.
    val interactionSource = remember { MutableInteractionSource() }
    // The 280 dp cap bounds the chip's width. Long model names are ellipsized inside that cap
    // rather than widening the chip.
    Row(
        modifier
            .widthIn(max = 280.dp)
            .pressScale(interactionSource)
            .heightIn(min = 32.dp)
            .clip(DsShapes.pillFull)
            .background(d.hoverSolid)
            .border(1.dp, d.borderL2, DsShapes.pillFull)
            .clickable(interactionSource = interactionSource, indication = ripple(), onClick = onClick)
            .padding(horizontal = DsSpacing.compact, vertical = DsSpacing.tiny),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.tiny),
    ) {
        if (!value.routable) StateDot(StateDotState.Warning, size = 6.dp)
        Text(
            modelName,
            modifier = Modifier.weight(1f, fill = false),
            color = d.labelPrimary,
            style = DsType.std14Strong,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The effort text appears only when cur.reasoningEffort matched an entry in the resolved
        // model's efforts.
        if (effort != null) {
            Text(effort.name, color = d.labelTertiary, maxLines = 1, style = DsType.small13)
        }
        Icon(Icons.Filled.KeyboardArrowDown, null, modifier = Modifier.size(14.dp), tint = d.labelSecondary)
    }
}

/**
 * Smaller chip styled like ModelChip but with a 28 dp minimum height, default click indication and
 * no press scale. Both icons have null descriptions, so only the label is exposed to
 * accessibility.
 */
@Composable
private fun MetaChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    val d = DsTheme.colors
    Row(
        modifier = Modifier
            .heightIn(min = 28.dp)
            .clip(DsShapes.pillFull)
            .background(d.hoverSolid)
            .border(1.dp, d.borderL2, DsShapes.pillFull)
            .clickable(onClick = onClick)
            .padding(horizontal = DsSpacing.compact, vertical = DsSpacing.tiny),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.tiny),
    ) {
        Icon(icon, null, modifier = Modifier.size(14.dp), tint = d.labelTertiary)
        Text(label, color = d.labelSecondary, maxLines = 1, style = DsType.small13)
        Icon(Icons.Filled.KeyboardArrowDown, null, modifier = Modifier.size(12.dp), tint = d.labelSecondary)
    }
}

@Composable
private fun ChatTabRow(
    tab: ChatTab,
    onTabChange: (ChatTab) -> Unit,
    onOpenWorkspace: () -> Unit,
    workspaceEnabled: Boolean,
) {
    val d = DsTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(horizontal = DsSpacing.medium, vertical = DsSpacing.tiny),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The segment keys are internal strings; the two constants must stay distinct for the
        // mapping below to round-trip.
        val segments = listOf(
            DsSegment(TAB_CHAT, stringResource(R.string.chat_tab)),
            DsSegment(TAB_TRAJECTORY, stringResource(R.string.trajectory_title)),
        )
        // ChatTab.Chat maps to TAB_CHAT and any other tab to TAB_TRAJECTORY. On the way back,
        // TAB_CHAT becomes Chat and any other key becomes Trajectory.
        DsSegmented(
            segments,
            if (tab == ChatTab.Chat) TAB_CHAT else TAB_TRAJECTORY,
            { v -> onTabChange(if (v == TAB_CHAT) ChatTab.Chat else ChatTab.Trajectory) },
            role = Role.Tab,
        )
        // The weighted spacer pushes the workspace button to the row's end.
        Spacer(Modifier.weight(1f))
        // When workspaceEnabled is false, the button is still shown but disabled.
        DsButton(
            stringResource(R.string.panel_workspace),
            onOpenWorkspace,
            enabled = workspaceEnabled,
            variant = DsButtonVariant.Outline,
            size = DsButtonSize.Small,
            icon = FeatherIcons.folder,
        )
    }
    // This 1 dp divider sits outside the Row, so it spans the full width under the tab row and
    // closes off the header.
    Spacer(Modifier.fillMaxWidth().height(1.dp).background(d.borderL1))
}

/**
 * Used only within this file as segment keys.
 */
private const val TAB_CHAT = "chat"
private const val TAB_TRAJECTORY = "trajectory"
