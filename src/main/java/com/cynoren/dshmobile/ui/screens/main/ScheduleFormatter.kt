/*
 * Turns an automation's JSON schedule into short display text. frequency reads the schedule
 * through TimingEditorDraft and picks wording by its mode. runSummary reads the raw scheduledAt
 * field to say whether the task is overdue or when it runs next. All wording comes from stringFor
 * and pluralFor.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Words an automation's schedule in [locale], times in [zoneId] unless the schedule names its zone. */
class ScheduleFormatter(
    private val locale: Locale,
    private val zoneId: ZoneId,
    private val stringFor: (Int, List<Any>) -> String,
    private val pluralFor: (Int, Int, Any) -> String,
) {
    /** [count] of [unit], e.g. "3 days". */
    fun amount(count: Int, unit: ScheduleUnit): String =
        pluralFor(unit.plural, count, NumberFormat.getIntegerInstance(locale).format(count))

    /** An instant as a date and time; text that is no instant is shown as it is. */
    fun absolute(instant: String): String = runCatching {
        // The instant is moved into zoneId, then formatted as a medium date with a short time in
        // locale.
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale).format(Instant.parse(instant).atZone(zoneId))
    }.getOrDefault(instant)

    /** How often [task] runs: "Daily at 9:00", "Every 2 hours", a date, a cron expression or "Manual". */
    fun frequency(task: AutomationTask): String {
        // Anything but a JSON object, null included, is worded as manual.
        if (task.schedule !is JsonObject) return stringFor(R.string.chatlist_sort_manual, emptyList())
        val draft = TimingEditorDraft.from(task, zoneId)
        val clock = runCatching {
            // draft.time is parsed as H:mm, such as 9:00, and reformatted in the locale's short
            // time style; text that does not parse is shown raw.
            LocalTime.parse(draft.time, DateTimeFormatter.ofPattern("H:mm")).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))
        }.getOrDefault(draft.time)
        return when (draft.mode) {
            TimingMode.DAILY -> stringFor(R.string.ux_a_daily_clock, listOf(clock))
            // Weekly joins its label, the sorted short day names and the clock with a middle dot.
            TimingMode.WEEKLY -> listOf(
                stringFor(R.string.ux_a_weekly, emptyList()),
                draft.days.sorted().joinToString(", ") { it.getDisplayName(TextStyle.SHORT, locale) },
                clock,
            ).joinToString(" · ")
            TimingMode.EVERY -> stringFor(R.string.ux_a_every, listOf(amount(draft.interval.toInt(), draft.unit)))
            // A one-shot schedule prefers its scheduledAt instant; without one it falls back to
            // the draft's date text.
            TimingMode.AT -> scheduledAt(task)?.let(::absolute) ?: draft.date
            TimingMode.CRON -> draft.cron
        }
    }

    /** When [task] runs next, or that it is overdue; null when the schedule does not say. */
    fun runSummary(task: AutomationTask): String? {
        // A missing scheduledAt, or one that is not an ISO instant, gives no summary line.
        val at = scheduledAt(task)?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
        return when {
            // Checked before the mode, so a missed run reads as overdue for every mode, one-shot
            // included.
            at.isBefore(Instant.now()) -> stringFor(R.string.ux_a_overdue, emptyList())
            // A future one-shot run gets no line, because frequency already shows its date.
            TimingEditorDraft.from(task, zoneId).mode == TimingMode.AT -> null
            else -> stringFor(R.string.ux_a_next_run, listOf(absolute(at.toString())))
        }
    }

    private fun scheduledAt(task: AutomationTask): String? =
        ((task.schedule as? JsonObject)?.get("scheduledAt") as? JsonPrimitive)?.contentOrNull
}
