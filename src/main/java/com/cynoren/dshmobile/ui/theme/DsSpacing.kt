/*
 * Spacing steps as dp constants from 4 to 16, plus the 48 dp touch target that rows use as their
 * minimum height.
 */
package com.cynoren.dshmobile.ui.theme

import androidx.compose.ui.unit.dp

/** DSH spacing steps, smallest first, and the minimum height of a touch target. */
object DsSpacing {
    val tiny = 4.dp
    val xsmall = 6.dp
    val small = 8.dp
    val compact = 10.dp
    val medium = 12.dp
    val comfortable = 16.dp
    val touchTarget = 48.dp
}
