/*
 * Schedule time units, each with its length in seconds and a plural string resource for count
 * labels.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.R

enum class ScheduleUnit(val seconds: Long, val plural: Int) {
    DAY(86_400, R.plurals.ux_a_days),
    HOUR(3_600, R.plurals.ux_a_hours),
    MINUTE(60, R.plurals.ux_a_minutes),
    SECOND(1, R.plurals.ux_a_seconds),
}
