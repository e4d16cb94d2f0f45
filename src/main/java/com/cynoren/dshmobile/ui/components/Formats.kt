/*
 * Turns raw millisecond and token counts into short display strings, always formatted with
 * Locale.US so the decimal separator is a dot whatever the device language.
 */
package com.cynoren.dshmobile.ui.components

import java.util.Locale

/**
 * A duration for the stats line: "850ms" under a second, "4.2s" under a minute, then "3m 07s".
 * Negative values count as zero.
 */
fun formatDurationMs(ms: Long): String {
    val value = ms.coerceAtLeast(0L)
    return when {
        value < 1_000L -> "${value}ms"
        // The unit is chosen before rounding, so 59_960 ms prints as "60.0s" rather than "1m 00s".
        value < 60_000L -> String.format(Locale.US, "%.1fs", value / 1_000.0)
        else -> String.format(Locale.US, "%dm %02ds", value / 60_000L, (value % 60_000L) / 1_000L)
    }
}

/** A token count in short form: "950", "12.3k", "1.5M"; a trailing ".0" is dropped ("2k"). */
fun formatTokens(count: Long): String {
    fun short(value: Double, unit: String) =
        String.format(Locale.US, "%.1f", value).removeSuffix(".0") + unit
    return when {
        count < 1_000L -> count.toString()
        // For example, 1_500 gives "1.5k" and 2_000 gives "2.0", which is trimmed to "2k".
        count < 1_000_000L -> short(count / 1_000.0, "k")
        else -> short(count / 1_000_000.0, "M")
    }
}
