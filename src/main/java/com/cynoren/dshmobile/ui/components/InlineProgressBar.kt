/*
 * Draws a 4dp pill-shaped track with an accent fill whose width is the clamped progress fraction,
 * and reports the same fraction to accessibility services.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DsTheme

/** A thin determinate bar filled to [progress] (0..1, clamped) in the accent colour. */
@Composable
fun InlineProgressBar(progress: Float, modifier: Modifier = Modifier) {
    val c = DsTheme.colors
    // Clamping keeps out-of-range input from overfilling the bar: 1.3 shows as full and −0.2 as
    // empty.
    val fraction = progress.coerceIn(0f, 1f)
    Box(
        modifier
            .height(4.dp)
            .clip(CircleShape)
            .background(c.bgModulePlatform)
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f) },
    ) {
        // fillMaxWidth(fraction) sizes the fill against the track's width, so 0.25 fills a
        // quarter, and the clip on the track rounds the fill's ends too.
        Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(c.accent))
    }
}
