/*
 * Draws a context-usage bar and a detailed variant with a caption and legend. ContextMeter
 * animates the pressure ratio, splits the filled width into colored segments by each token share,
 * and paints them left to right on a rounded track. ContextMeterDetail stacks an optional
 * percentage caption above a full-width ContextMeter and, when the breakdown has tokens, a row of
 * LegendDot entries in the same three segment colors.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.ContextBreakdownView
import com.cynoren.dshmobile.core.wire.dto.ContextPressureView
import com.cynoren.dshmobile.ui.theme.Ds
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * Context pressure meter — a single horizontal bar scaled by `usedRatio`, subdivided
 * into system, tools, and messages segments by their token shares.
 *
 * `widthDp` fixes the strip width; `null` leaves the width to [modifier].
 */
@Composable
fun ContextMeter(
    breakdown: ContextBreakdownView?,
    pressure: ContextPressureView?,
    modifier: Modifier = Modifier,
    widthDp: Int? = 44,
) {
    val surfaces = DsTheme.colors
    // Without a ratio the function returns before creating the animation or the Canvas, so nothing
    // is drawn, not even the empty track.
    val usedRatio = pressure?.usedRatio ?: return
    // fraction eases toward usedRatio whenever it changes, so the fill slides rather than jumps.
    val fraction by animateFloatAsState(targetValue = usedRatio, animationSpec = DsAnimations.fade, label = "contextPressure")

    // A total of zero or below becomes null, so the shares are never divided by zero and the
    // single-color bar is used instead.
    val total = breakdown?.total?.takeIf { it > 0 }
    // Example: system 200, tools 300 and messages 500 with total 1000 give shares 0.2, 0.3 and 0.5
    // of the filled width.
    val segments: List<Pair<Float, Color>> = if (breakdown != null && total != null) {
        listOf(
            breakdown.systemTokens.toFloat() / total to Ds.meterSystem,
            breakdown.toolsTokens.toFloat() / total to Ds.meterTools,
            breakdown.messageTokens.toFloat() / total to Ds.meterMessages,
        )
    } else {
        // No usable breakdown: paint a single uniform bar.
        listOf(1f to surfaces.accent)
    }

    Canvas(
        modifier = modifier
            .then(widthDp?.let { Modifier.width(widthDp.dp) } ?: Modifier)
            .height(6.dp)
            .clip(CircleShape)
            .background(surfaces.bgModulePlatform),
    ) {
        // Scale the total fill by usedRatio, with the internal split showing the composition.
        val fillWidth = size.width * fraction
        // left carries the x position of the next segment, so segments sit edge to edge. Example:
        // width 100px and fraction 0.5 give fillWidth 50, and shares 0.2, 0.3 and 0.5 give
        // rectangles spanning 0–10, 10–25 and 25–50.
        var left = 0f
        segments.forEach { (share, color) ->
            val segmentWidth = fillWidth * share
            // Zero-width segments are skipped, so left stays where it is.
            if (segmentWidth > 0f) {
                drawRect(
                    color = color,
                    topLeft = Offset(left, 0f),
                    size = Size(segmentWidth, size.height),
                )
                left += segmentWidth
            }
        }
    }
}

/** Detailed breakdown — meter plus a color-keyed legend. */
@Composable
fun ContextMeterDetail(
    breakdown: ContextBreakdownView?,
    pressure: ContextPressureView?,
    modifier: Modifier = Modifier,
) {
    val surfaces = DsTheme.colors
    // toInt truncates, so a ratio of 0.738 shows as 73; a null pressure or ratio hides the
    // caption.
    val percent = pressure?.usedRatio?.let { (it * 100).toInt() }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        percent?.let {
            androidx.compose.material3.Text(
                stringResource(R.string.chat_context_used, it),
                style = DsType.caption11, color = surfaces.labelSecondary,
            )
        }
        // Passing widthDp as null lets the bar take the column's full width instead of the fixed
        // strip.
        ContextMeter(breakdown = breakdown, pressure = pressure, modifier = Modifier.fillMaxWidth(), widthDp = null)
        // This matches the meter's own check for a positive total, so the legend appears only when
        // the three colored segments are drawn.
        if (breakdown != null && breakdown.total > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LegendDot(stringResource(R.string.chat_context_system), Ds.meterSystem)
                LegendDot(stringResource(R.string.chat_context_tools), Ds.meterTools)
                LegendDot(stringResource(R.string.chat_context_messages), Ds.meterMessages)
            }
        }
    }
}

/**
 * Lays out a 6dp circle in the given color, a 4dp gap, then the label in the tertiary label color.
 */
@Composable
private fun LegendDot(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.foundation.layout.Spacer(
            Modifier.size(6.dp).clip(CircleShape).background(color),
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
        androidx.compose.material3.Text(
            label,
            style = DsType.caption11, color = DsTheme.colors.labelTertiary,
        )
    }
}
