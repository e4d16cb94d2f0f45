/*
 * Maps a question card's state to one of seven header statuses and formats the countdown seconds
 * shown with it.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.QuestionCardState
import java.text.NumberFormat
import java.util.Locale

/** Where a timed question card's wait stands, as its header tells it. */
enum class QuestionWaitStatus { Countdown, Paused, Held, Continued, Settled, Queued, Waiting }

/**
 * The wait status of [state]: answered cards are settled (or queued while the agent went on
 * without them); then continued, held, paused, counting down while a remaining time is known, and
 * waiting otherwise.
 */
internal fun questionWaitStatus(state: QuestionCardState): QuestionWaitStatus = when {
    // The order of the branches settles overlaps: a card both settled and queued reads Settled,
    // and a held card with a known remaining time reads Held, not Countdown.
    state.state == "settled" -> QuestionWaitStatus.Settled
    state.queued -> QuestionWaitStatus.Queued
    state.state == "continued" -> QuestionWaitStatus.Continued
    state.held -> QuestionWaitStatus.Held
    state.state == "paused" -> QuestionWaitStatus.Paused
    // The countdown is shown as whole seconds rounded up: 1 ms gives 1, 1000 ms gives 1, 1001 ms
    // gives 2, and a negative remainder is clamped to 0.
    state.remainingMs != null -> QuestionWaitStatus.Countdown
    else -> QuestionWaitStatus.Waiting
}

/** Whole seconds left of [remainingMs], rounded up so that the last second shows 1, not 0. */
internal fun countdownSeconds(remainingMs: Long): Int =
    ((remainingMs.coerceAtLeast(0L) + 999L) / 1000L).toInt()

/** [seconds] in the digits of [locale]. */
internal fun countdownNumber(seconds: Int, locale: Locale): String =
    NumberFormat.getIntegerInstance(locale).format(seconds)
