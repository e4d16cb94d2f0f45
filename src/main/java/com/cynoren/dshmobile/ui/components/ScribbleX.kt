/*
 * Draws a small cross with two quadratic strokes whose coordinates are all fractions of the
 * canvas, so the mark scales with its size.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/** A hand-drawn looking cross: two slightly bowed strokes, the error mark of a row. */
@Composable
fun ScribbleX(color: Color, size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // The line width is 14 % of the width, so a 20 px mark gets 2.8 px strokes. Round caps
        // soften the ends.
        val stroke = Stroke(width = w * 0.14f, cap = StrokeCap.Round)
        val first = Path().apply {
            moveTo(w * 0.18f, h * 0.2f)
            // Runs from near top-left to near bottom-right, pulled by a control point that lies
            // above the straight diagonal.
            quadraticTo(w * 0.55f, h * 0.42f, w * 0.82f, h * 0.82f)
        }
        val second = Path().apply {
            moveTo(w * 0.8f, h * 0.16f)
            // Runs from near top-right to near bottom-left, also bowed upward. Its end points
            // differ slightly from the first stroke's, so the arms are not exact mirrors.
            quadraticTo(w * 0.42f, h * 0.5f, w * 0.2f, h * 0.84f)
        }
        drawPath(first, color, style = stroke)
        drawPath(second, color, style = stroke)
    }
}
