/*
 * Draws a filled circle whose theme colour is chosen by state.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.ui.theme.DsTheme

/** A small status dot: grey when idle, accent while running, amber for a warning, green when done. */
@Composable
fun StateDot(state: StateDotState, size: Dp = 6.dp, modifier: Modifier = Modifier) {
    val c = DsTheme.colors
    // The when covers every StateDotState, so a new state fails to compile until it is given a
    // colour here.
    val color = when (state) {
        StateDotState.Idle -> c.labelTertiary
        StateDotState.Running -> c.accent
        StateDotState.Warning -> c.warn
        StateDotState.Done -> c.success
    }
    // Size is applied before the background, so the circle fills a size-by-size square.
    Box(modifier.size(size).background(color, CircleShape))
}
