/*
 * Converts automation timing between the host's schedule document and an editable form. from reads
 * a task's schedule into a draft and falls back to a daily default when it cannot. The draft keeps
 * raw text for every mode but validates only the current one through problem, and toTiming writes
 * it back. Daily and weekly timings use a fixed cron shape that from can parse back; any other
 * cron stays free text. The saver flattens the draft to strings for state restoration.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.annotation.StringRes
import androidx.compose.runtime.saveable.Saver
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** How an automation's timing is given; daily, weekly and cron timings are kept as cron expressions. */
enum class TimingMode(@StringRes val label: Int) {
    DAILY(R.string.ux_a_daily),
    WEEKLY(R.string.ux_a_weekly),
    EVERY(R.string.harness_every),
    AT(R.string.harness_at),
    CRON(R.string.ux_a_cron),
}

/**
 * The hour has no leading zero when formatted, and minutes need two digits: 9:00 and 09:00 both
 * parse, 9:5 does not.
 */
private val CLOCK = DateTimeFormatter.ofPattern("H:mm")
/**
 * Sunday comes first, matching cron day numbering where 0 is Sunday; DayOfWeek.value % 7 indexes
 * into it.
 */
private val WEEKDAYS = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")
private val DAY = WEEKDAYS.joinToString("|")
/**
 * Matches only minute, hour, two stars, then either * or a comma list of day names. Ranges, steps
 * or numeric days do not match and load as free cron.
 */
private val DAILY_OR_WEEKLY = Regex("""(\d{1,2}) (\d{1,2}) \* \* (\*|(?:$DAY)(?:,(?:$DAY))*)""")

/**
 * An automation's timing as its editor holds it: the [mode] and each mode's fields as typed, so a
 * half-typed value survives switching modes. Wall-clock times are in [zone].
 *
 * The host keeps a timing as a schedule document: {"kind":"cron","expression","zone"} (daily,
 * weekly, cron), {"kind":"every","everySeconds"} or {"kind":"at","scheduledAt"} (an instant).
 */
data class TimingEditorDraft(
    val zone: String,
    val mode: TimingMode = TimingMode.DAILY,
    val time: String = "9:00",
    val days: Set<DayOfWeek> = setOf(DayOfWeek.MONDAY),
    val interval: String = "1",
    val unit: ScheduleUnit = ScheduleUnit.HOUR,
    val date: String = LocalDate.now(ZoneId.of(zone)).plusDays(1).toString(),
    val cron: String = "0 9 * * *",
) {
    // Only the zone's id string is stored, which keeps every field a plain value the saver can
    // write.
    constructor(zone: ZoneId) : this(zone.id)

    // Recomputed from the raw text on every read; null when the time does not parse.
    private val clock: LocalTime? get() = runCatching { LocalTime.parse(time.trim(), CLOCK) }.getOrNull()
    private val day: LocalDate? get() = runCatching { LocalDate.parse(date.trim()) }.getOrNull()
    // Interval times the unit's length in seconds: "2" gives 2 × unit.seconds, while zero,
    // negative or non-numeric input gives null.
    private val seconds: Long? get() = interval.trim().toLongOrNull()?.takeIf { it > 0 }?.times(unit.seconds)

    /** Why the host would refuse this timing, as a string resource; null when it is complete. */
    @get:StringRes
    val problem: Int?
        get() = when (mode) {
            // EVERY checks only the interval, so a broken time or date typed for another mode does
            // not block it.
            TimingMode.EVERY -> R.string.ux_a_interval_error.takeIf { seconds == null }
            TimingMode.CRON -> R.string.ux_a_cron_error.takeIf { !validCron(cron) }
            else -> when {
                // The time is checked first, so a weekly draft with a bad time and no days reports
                // the time error.
                clock == null || (mode == TimingMode.AT && day == null) -> R.string.ux_a_time_error
                mode == TimingMode.WEEKLY && days.isEmpty() -> R.string.ux_a_weekdays_error
                else -> null
            }
        }

    val valid: Boolean get() = problem == null

    /** The schedule document of this timing, as typed: the host refuses an incomplete one. */
    fun toTiming(): JsonObject = buildJsonObject {
        when (mode) {
            TimingMode.EVERY -> {
                put("kind", "every")
                // An invalid interval leaves everySeconds out rather than writing a placeholder
                // value.
                seconds?.let { put("everySeconds", it) }
            }
            TimingMode.AT -> {
                put("kind", "at")
                // Date and time are joined in the draft's zone and sent as an instant;
                // Instant.toString gives ISO form ending in Z.
                val at = clock?.let { c -> day?.let { ZonedDateTime.of(it, c, ZoneId.of(zone)).toInstant() } }
                at?.let { put("scheduledAt", it.toString()) }
            }
            else -> {
                put("kind", "cron")
                // Cron puts the minute before the hour, so 9:30 becomes "30 9"; an unparsable time
                // is sent as typed.
                val hourMinute = clock?.let { "${it.minute} ${it.hour}" } ?: time.trim()
                put(
                    "expression",
                    when (mode) {
                        TimingMode.DAILY -> "$hourMinute * * *"
                        // Days sort Monday first and map through value % 7, so Sunday (7) becomes
                        // index 0 but is written last: Monday plus Sunday gives MON,SUN.
                        TimingMode.WEEKLY -> "$hourMinute * * " + days.sorted().joinToString(",") { WEEKDAYS[it.value % 7] }
                        else -> cron.trim()
                    },
                )
                // The zone goes with every cron kind, so the host reads the expression in the
                // editor's zone.
                put("zone", zone)
            }
        }
    }

    companion object {
        /** The editor's draft of [task]'s schedule; a task without one (or with an unknown one) starts daily. */
        fun from(task: AutomationTask, zone: ZoneId = ZoneId.systemDefault()): TimingEditorDraft {
            val doc = task.schedule as? JsonObject
            fun field(name: String) = (doc?.get(name) as? JsonPrimitive)
            // A zone named in the document wins only if ZoneId accepts it; otherwise the caller's
            // zone is used.
            val named = field("zone")?.contentOrNull?.takeIf { runCatching { ZoneId.of(it) }.isSuccess }
            val draft = TimingEditorDraft(named ?: zone.id)
            return when (field("kind")?.contentOrNull) {
                "every" -> {
                    val seconds = field("everySeconds")?.longOrNull?.takeIf { it > 0 } ?: return draft
                    // Takes the first ScheduleUnit entry, in declaration order, whose length
                    // divides the seconds exactly, and shows the count in that unit.
                    val unit = ScheduleUnit.entries.first { seconds % it.seconds == 0L }
                    draft.copy(mode = TimingMode.EVERY, interval = (seconds / unit.seconds).toString(), unit = unit)
                }
                "at", "after" -> {
                    // An "after" schedule is read like "at", by its scheduledAt instant; a missing
                    // or unparsable instant leaves the daily default.
                    val at = field("scheduledAt")?.contentOrNull?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return draft
                    val local = at.atZone(ZoneId.of(draft.zone))
                    draft.copy(mode = TimingMode.AT, date = local.toLocalDate().toString(), time = local.toLocalTime().format(CLOCK))
                }
                "cron" -> {
                    // Uppercased so lower-case day names match the pattern; a free expression is
                    // kept in its uppercased form.
                    val expression = field("expression")?.contentOrNull?.trim()?.uppercase() ?: return draft
                    val match = DAILY_OR_WEEKLY.matchEntire(expression)?.groupValues
                    // Group 2 is the hour and group 1 the minute. An out-of-range value such as 25
                    // makes LocalTime.of throw, so the expression falls back to free cron.
                    val clock = match?.let { runCatching { LocalTime.of(it[2].toInt(), it[1].toInt()) }.getOrNull() }
                    // Turns the Sunday-first index back into a DayOfWeek: SUN at 0 gives (0+6)%7+1
                    // = 7, Sunday, and MON at 1 gives 1, Monday.
                    val days = match?.get(3)?.takeIf { it != "*" }?.split(',')?.map { DayOfWeek.of((WEEKDAYS.indexOf(it) + 6) % 7 + 1) }
                    when {
                        clock == null -> draft.copy(mode = TimingMode.CRON, cron = expression)
                        days == null -> draft.copy(mode = TimingMode.DAILY, time = clock.format(CLOCK))
                        else -> draft.copy(mode = TimingMode.WEEKLY, time = clock.format(CLOCK), days = days.toSet())
                    }
                }
                else -> draft
            }
        }
    }
}

/** Keeps a [TimingEditorDraft] across recreation, half-typed fields included. */
val TimingEditorDraftSaver: Saver<TimingEditorDraft, List<String>> = Saver(
    save = { listOf(it.zone, it.mode.name, it.time, it.days.joinToString(",") { d -> d.name }, it.interval, it.unit.name, it.date, it.cron) },
    restore = {
        TimingEditorDraft(
            it[0], TimingMode.valueOf(it[1]), it[2], it[3].split(',').filter(String::isNotEmpty).map(DayOfWeek::valueOf).toSet(),
            it[4], ScheduleUnit.valueOf(it[5]), it[6], it[7],
        )
    },
)
