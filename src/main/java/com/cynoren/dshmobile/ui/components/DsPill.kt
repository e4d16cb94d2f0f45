/*
 * Renders a small 24dp-tall rounded label whose shape, colours and outline depend on the warn and
 * accent flags and on whether a click handler is given. One MutableInteractionSource is shared by
 * the Surface and a pressed-state collector, so pressing the Surface animates a graphicsLayer
 * scale from 1 down to 0.95 and back. The preview lays out all four variants in a row.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DshTheme
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * The visible body of a tag. When [onClick] is supplied it becomes a touch
 * target; otherwise it stays an inert (disabled) status indicator. [accent]
 * drives the "live" tag; [warn] the writes-enabled tag.
 */
@Composable
fun DsPill(
    text: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    warn: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val c = DsTheme.colors
    // Only warn pills get the pillFull shape; accent and plain pills share pill.
    val shape = if (warn) DsShapes.pillFull else DsShapes.pill
    // Pressed pills shrink to 95 %.
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is passed to the Surface below, so only presses on that Surface
    // drive this flag.
    val pressed by interaction.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.95f else 1f,
        animationSpec = DsAnimations.pressScale,
        label = "pillScale"
    )
    val surfaceModifier = modifier
        .height(24.dp)
        .graphicsLayer {
            scaleX = pressScale
            scaleY = pressScale
        }

    // warn is checked before accent here and in fg, so a pill with both flags true takes the warn
    // background and text colours.
    val bg = when {
        warn -> c.warnTertiary
        accent -> c.accentTertiary
        else -> c.bgModulePlatform
    }
    val fg = when {
        warn -> c.warnLabel
        accent -> c.accent
        else -> c.labelSecondary
    }

    // Inert pills get a no-op handler; the Surface is disabled for them.
    val clickHandler = onClick ?: remember { {} }

    val pillContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier.padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text = text, color = fg, maxLines = 1, style = DsType.xsmall12)
        }
    }

    // Only plain clickable pills (neither warn nor accent) get a 1dp outline.
    val borderedPillTone = onClick != null && !warn && !accent
    // Example: onClick set with warn and accent both false gives a 1dp borderL2 ring, while adding
    // accent = true makes ring null.
    val ring = if (borderedPillTone) {
        BorderStroke(1.dp, c.borderL2)
    } else null

    // enabled follows onClick, so the no-op handler is never invoked for inert pills.
    Surface(
        onClick = clickHandler,
        modifier = surfaceModifier,
        enabled = onClick != null,
        shape = shape,
        color = bg,
        contentColor = fg,
        border = ring,
        interactionSource = interaction
    ) { pillContent() }
}

@Preview(name = "DsPill", showBackground = true, backgroundColor = 0xFF0B0B0B)
@Composable
private fun DsPillPreview() = DshTheme {
    Row {
        DsPill(text = "2 Pools healthy")
        Spacer(Modifier.width(6.dp))
        DsPill(text = "WRITES ENABLED", warn = true)
        Spacer(Modifier.width(6.dp))
        DsPill(text = "LIVE", accent = true)
        // Clickable variant shows the outline.
        Spacer(Modifier.width(6.dp))
        // This is the only pill here that passes onClick, so it alone is pressable and outlined.
        DsPill(text = "TAP", onClick = {})
    }
}
