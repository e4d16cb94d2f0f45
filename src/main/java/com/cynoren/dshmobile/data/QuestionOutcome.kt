/*
 * A sealed set of three outcomes: accepted, unsent, or refused carrying a reason string.
 */
package com.cynoren.dshmobile.data

public sealed interface QuestionOutcome {
    public data object Accepted : QuestionOutcome

    public data object Unsent : QuestionOutcome

    public data class Refused(
        public val reason: String,
    ) : QuestionOutcome
}
