/*
 * Formats an elapsed time for a label, reading the clock during composition, so the text only
 * moves on when the caller recomposes.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R

/**
 * How long ago [epochMs] was, in the largest whole unit: "Just now" under a minute, then
 * minutes, hours, days, months (30 days) and years (365 days). A time in the future reads as now.
 */
@Composable
fun relativeTime(epochMs: Long): String {
    // Seconds are truncated, and a future epochMs is clamped to 0. Example: 5,400 s ago gives 90
    // minutes, 1 hour and 0 days, so the hours text with 1.
    val seconds = ((System.currentTimeMillis() - epochMs) / 1_000L).coerceAtLeast(0L)
    val minutes = seconds / 60
    val hours = minutes / 60
    val days = hours / 24
    return when {
        minutes < 1 -> stringResource(R.string.time_now)
        hours < 1 -> stringResource(R.string.time_minutes, minutes.toInt())
        days < 1 -> stringResource(R.string.time_hours, hours.toInt())
        days < 30 -> stringResource(R.string.time_days, days.toInt())
        // Months are 30-day blocks, so 364 days reads as 12 months and 365 days as 1 year.
        days < 365 -> stringResource(R.string.time_months, (days / 30).toInt())
        else -> stringResource(R.string.time_years, (days / 365).toInt())
    }
}
