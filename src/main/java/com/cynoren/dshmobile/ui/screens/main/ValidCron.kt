/*
 * Validates a cron expression field by field without evaluating it, returning false at the first
 * bad part.
 */
package com.cynoren.dshmobile.ui.screens.main

/**
 * Checks a 5-field cron expression: each field is a comma-separated list of
 * `*`, a value, or a range, optionally with a positive step, and every value
 * must lie within the field's bounds. Months and weekdays may also be given
 * by name.
 */
fun validCron(expression: String): Boolean {
    fun number(index: Int, token: String): Int? {
        token.toIntOrNull()?.let { return it }
        return when (index) {
            // Weekday names map to their list index, SUN to 0 through SAT to 6; the weekday range
            // 0..7 also admits 7 as a number.
            4 -> listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT").indexOf(token).takeIf { it >= 0 }
            // Month names map to their index plus one, so JAN is 1 and DEC is 12.
            3 -> listOf(
                "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC",
            ).indexOf(token).takeIf { it >= 0 }?.plus(1)
            else -> null
        }
    }

    // Uppercasing makes names case-insensitive; outer whitespace is trimmed before splitting on
    // runs of whitespace.
    val fields = expression.trim().uppercase().split(Regex("\\s+"))
    if (fields.size != 5) return false
    val ranges = listOf(0..59, 0..23, 1..31, 1..12, 0..7)
    fields.forEachIndexed { index, field ->
        field.split(',').forEach { part ->
            val pieces = part.split('/')
            if (pieces.size > 2) return false
            if (pieces.size == 2 && (pieces[1].toIntOrNull() ?: 0) <= 0) return false
            val base = pieces[0]
            if (base == "*") return@forEach
            val range = base.split('-')
            // An empty side of a range, as in -5, does not parse and fails the check.
            val values = range.map { number(index, it) ?: return false }
            if (range.size !in 1..2 || values.any { it !in ranges[index] }) return false
            // A range must ascend: 5-3 is rejected while 3-5 passes.
            if (values.size == 2 && values[0] > values[1]) return false
        }
    }
    return true
}
