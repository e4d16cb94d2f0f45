/*
 * Turns an answer's outcome into the text to show; the when covers every QuestionOutcome case, so
 * adding a case means handling it here.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.QuestionOutcome

/** What to tell the user of an answer's [outcome]: nothing once the host took it. */
internal fun refusalOf(answerRefused: String, answerUnsent: String, outcome: QuestionOutcome): String? =
    when (outcome) {
        QuestionOutcome.Accepted -> null
        is QuestionOutcome.Refused -> answerRefused
        QuestionOutcome.Unsent -> answerUnsent
    }
