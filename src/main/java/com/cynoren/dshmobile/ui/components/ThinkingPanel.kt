package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * A collapsible "thought process" drawer that sits above an assistant turn.
 *
 * A single tappable header (a running dot + "Thinking…" while the model is
 * still producing this block, a generic label once it's finished, rotating
 * chevron) expands into a small, scrollable, capped-height region showing
 * the raw reasoning text. Tapping anywhere on the header row toggles.
 *
 * The panel is shown the moment either [text] is non-blank or [active] is
 * true, so the user can open it even before any reasoning text has streamed
 * in. It hides itself when both are blank/false.
 *
 * When [content] is non-null, the expanded body is rendered by [content]
 * instead of [text]. [expanded]/[active]/[onToggle] are fully controlled by
 * the caller.
 */
@Composable
fun ThinkingPanel(
    text: String,
    active: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    // Only hide entirely when there's genuinely nothing to show yet: no
    // reasoning text AND no longer in the active "Thinking…" state.
    if (text.isBlank() && !active) return

    val c = DsTheme.colors
    // Header label: "Thinking…" while the model is still producing this
    // block, the generic "Thought process" once it has finished. The
    // chevron rotates to 90° when expanded so the header reads as a
    // disclosure control rather than a label.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DsShapes.block)
            .background(c.bgLayer1)
            .border(1.dp, c.borderL2, DsShapes.block),
    ) {
        // clickable comes before padding, so the padded area is also part of the touch target. The
        // 36dp minimum keeps that target tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp)
                .clickable(role = Role.Button, onClick = onToggle)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both icons are decorative. The label text carries the meaning for accessibility.
            Icon(
                imageVector = FeatherIcons.layers,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = c.labelCaption,
            )
            // weight(1f) takes the leftover width, pushing the dot and chevron to the trailing
            // edge.
            Text(
                text = stringResource(
                    if (active) R.string.chat_thinking else R.string.chat_thought_process,
                ),
                modifier = Modifier.weight(1f),
                color = c.labelTertiary,
                style = DsType.small13,
            )
            // Running cue while the block is still being produced, visible
            // even before any reasoning text has streamed in.
            if (active) StateDot(StateDotState.Running, size = 6.dp)
            // graphicsLayer rotation only changes drawing, not layout, so the row does not shift
            // when toggled.
            Icon(
                imageVector = FeatherIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .graphicsLayer { rotationZ = if (expanded) 90f else 0f },
                tint = c.labelCaption,
            )
        }

        // The body leaves composition when collapsed, so its remembered scroll state is discarded
        // and every reopen starts at the top.
        if (expanded) {
            // The height cap must come before verticalScroll so it bounds the scroll viewport.
            // Padding after the scroll sits inside the scrolling content, so it scrolls away with
            // the text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            ) {
                // When content is given, text is still used for the visibility check but is never
                // shown.
                if (content != null) {
                    content()
                } else {
                    // Reasoning is plain text, not markdown: no inline rendering needed,
                    // just keep the model's own line breaks. Selectable so it can be copied.
                    SelectionContainer {
                        // trimEnd drops trailing blank lines or spaces, which would otherwise
                        // leave an empty gap at the bottom. Leading whitespace and inner line
                        // breaks stay as streamed.
                        Text(
                            text = text.trimEnd(),
                            color = c.labelTertiary,
                            softWrap = true,
                            style = DsType.small13,
                        )
                    }
                }
            }
        }
    }
}
