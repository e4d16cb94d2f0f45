/*
 * Renders the automation timing editor as a stateless form. Every edit emits a copied draft
 * through onChange, and the caller owns and stores it. A segmented control picks the mode, then
 * only that mode's fields appear. The draft's own problem check drives the error line at the
 * bottom.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsSegment
import com.cynoren.dshmobile.ui.components.DsSegmented
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import java.time.DayOfWeek
import java.time.format.TextStyle

/** Edits an automation's timing: the mode, then that mode's fields, and what is still wrong with them. */
@Composable
internal fun TimingEditor(draft: TimingEditorDraft, onChange: (TimingEditorDraft) -> Unit, enabled: Boolean = true) {
    // The first configured locale names the weekday buttons, so they follow the user's language
    // setting.
    val locale = LocalConfiguration.current.locales[0]
    // Segment ids are enum names, so valueOf maps the chosen id back; switching mode keeps every
    // other field as typed.
    DsSegmented(
        TimingMode.entries.map { DsSegment(it.name, stringResource(it.label)) },
        draft.mode.name,
        { onChange(draft.copy(mode = TimingMode.valueOf(it))) },
        enabled = enabled,
        fill = true,
        equalWidth = true,
    )
    // DAILY, WEEKLY and AT share the else branch. All three need a time; AT adds a date and WEEKLY
    // adds the day row.
    when (draft.mode) {
        TimingMode.EVERY -> {
            FeatureField(draft.interval, { onChange(draft.copy(interval = it)) }, R.string.ux_a_interval_amount, enabled, singleLine = true)
            // A unit's name is its plural without the number.
            DsSegmented(
                ScheduleUnit.entries.map { DsSegment(it.name, pluralStringResource(it.plural, 2, "").trim()) },
                draft.unit.name,
                { onChange(draft.copy(unit = ScheduleUnit.valueOf(it))) },
                enabled = enabled,
                fill = true,
                equalWidth = true,
            )
        }
        TimingMode.CRON -> FeatureField(draft.cron, { onChange(draft.copy(cron = it)) }, R.string.ux_a_cron_expression, enabled, singleLine = true, ltr = true)
        else -> {
            if (draft.mode == TimingMode.AT) {
                FeatureField(draft.date, { onChange(draft.copy(date = it)) }, R.string.ux_a_date, enabled, singleLine = true, ltr = true)
            }
            FeatureField(draft.time, { onChange(draft.copy(time = it)) }, R.string.ux_a_time, enabled, singleLine = true, ltr = true)
            if (draft.mode == TimingMode.WEEKLY) {
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(DsSpacing.tiny)) {
                    // DayOfWeek.entries runs Monday to Sunday, so the row always starts on Monday
                    // whatever the locale.
                    DayOfWeek.entries.forEach { day ->
                        val on = day in draft.days
                        // Each tap toggles that day in or out of the set. Clearing every day is
                        // allowed here, and the draft then reports the weekday error.
                        DsButton(
                            day.getDisplayName(TextStyle.SHORT, locale),
                            { onChange(draft.copy(days = if (on) draft.days - day else draft.days + day)) },
                            Modifier.weight(1f),
                            enabled = enabled,
                            variant = if (on) DsButtonVariant.Primary else DsButtonVariant.Outline,
                            size = DsButtonSize.Small,
                        )
                    }
                }
            }
        }
    }
    // Only one problem shows at a time; for time-based modes the draft checks the time before the
    // weekdays.
    draft.problem?.let { Text(stringResource(it), color = DsTheme.colors.signalDanger, style = DsType.caption12) }
}
