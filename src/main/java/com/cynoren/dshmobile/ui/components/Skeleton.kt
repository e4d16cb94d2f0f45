/*
 * Two looping highlight modifiers for loading states share one sweep time. skeleton paints a
 * base-coloured shape and slides a soft band across it. shimmer recolours only the pixels the
 * element itself draws. Both use composed, so each element gets its own infinite transition, and
 * each cycle restarts from the start value.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import com.cynoren.dshmobile.ui.theme.DsShapes

/** One sweep of a shimmer across its element, in ms. */
private const val SWEEP_MS = 1_200

/**
 * Placeholder look for content still loading: the element is filled with [base] in [shape] and a
 * band of [highlight] sweeps across it from left to right, over and over.
 */
fun Modifier.skeleton(base: Color, highlight: Color, shape: Shape = DsShapes.block): Modifier = composed {
    // The band's centre travels from one width left of the element's left edge (-1) to two widths
    // right of that edge (2).
    val sweep by rememberInfiniteTransition(label = "skeleton").animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(SWEEP_MS, easing = LinearEasing), RepeatMode.Restart),
        label = "skeletonSweep",
    )
    // Clipping comes first, so both the base fill and the band stay inside the shape.
    clip(shape)
        .background(base)
        .drawWithContent {
            drawContent()
            // band is half the width, measured from the centre to each edge of the gradient. For a
            // 200 px element at sweep 0.5, the gradient runs from 0 to 200 px with the highlight
            // peak at 100. At sweep -1 or 2 it lies wholly outside the element.
            val band = size.width / 2f
            val x = sweep * size.width
            drawRect(
                Brush.linearGradient(
                    listOf(Color.Transparent, highlight, Color.Transparent),
                    start = Offset(x - band, 0f),
                    end = Offset(x + band, 0f),
                ),
            )
        }
}

/**
 * Sweeps [brush] across what the element draws, tinting only its own pixels (the glyphs of a
 * text, say), over and over: the "still working" cue of a running row's title.
 */
fun Modifier.shimmer(brush: Brush): Modifier = composed {
    // Runs from -1 to 1: the brush starts shifted a full width left of the element and ends a full
    // width right, covering it exactly at the midpoint.
    val sweep by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(SWEEP_MS, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmerSweep",
    )
    // The offscreen layer makes SrcAtop blend against this element's own drawing only, not against
    // whatever lies behind it.
    graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            // The brush spans the element; moving the drawn band by a fraction of the width makes
            // it travel, and SrcAtop keeps it inside the pixels already drawn.
            translate(left = sweep * size.width) {
                drawRect(brush, size = size, blendMode = BlendMode.SrcAtop)
            }
        }
}
