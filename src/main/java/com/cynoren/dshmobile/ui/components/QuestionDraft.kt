/*
 * Builds and checks the answers to a multi-question request. Each QuestionDraft is immutable:
 * choose and withCustom return edited copies, and both clear skipped, so any edit un-skips a
 * question. answered and firstIncomplete tell whether the set can be sent and which question to
 * jump to. advanceFrom moves the current index. encodeAnswers pairs drafts with questions by
 * position to build the wire answer.
 */
package com.cynoren.dshmobile.ui.components

import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswer
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswerItem
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionItem
import kotlinx.serialization.Serializable

/**
 * The answer being built for one question: the chosen option labels, typed text, or a skip.
 * Serializable so unfinished answers survive in storage.
 */
@Serializable
data class QuestionDraft(
    val selected: List<String> = emptyList(),
    val custom: String = "",
    val skipped: Boolean = false,
) {
    /**
     * Picks the option [label]. Multi-select toggles it in or out of the selection; single-select
     * makes it the only answer, replacing any typed text.
     */
    fun choose(label: String, multiSelect: Boolean): QuestionDraft =
        if (multiSelect) {
            // Toggles by membership, so a label is never added twice: with [A, B], choosing B
            // gives [A] and choosing C gives [A, B, C]. Typed text is kept.
            copy(selected = if (label in selected) selected - label else selected + label, skipped = false)
        } else {
            // Choosing the label that is already chosen keeps it chosen, so this branch never
            // deselects.
            copy(selected = listOf(label), custom = "", skipped = false)
        }

    /**
     * Sets the typed answer. Multi-select keeps it beside the chosen options; in single-select a
     * non-blank text replaces the chosen option.
     */
    fun withCustom(text: String, multiSelect: Boolean): QuestionDraft =
        if (multiSelect || text.isBlank()) copy(custom = text, skipped = false)
        else copy(selected = emptyList(), custom = text, skipped = false)
}

/** A question counts as answered once it is skipped, has a chosen option or non-blank text. */
fun answered(draft: QuestionDraft): Boolean =
    draft.skipped || draft.selected.isNotEmpty() || draft.custom.isNotBlank()

/** Index of the first draft without an answer, or -1 when all are answered. */
fun firstIncomplete(drafts: List<QuestionDraft>): Int = drafts.indexOfFirst { !answered(it) }

/**
 * The answer to send: one item per question, by its id. A skipped question goes with nothing
 * selected and no text; blank text is left out.
 */
fun encodeAnswers(questions: List<AskUserQuestionItem>, drafts: List<QuestionDraft>): AskUserQuestionAnswer =
    AskUserQuestionAnswer(
        questions.mapIndexed { i, question ->
            val draft = drafts.getOrNull(i) ?: QuestionDraft()
            // Pairing goes by position: a question beyond the end of drafts gets an empty draft,
            // and extra drafts are ignored. Skipped wins over any selection or text the draft
            // still holds.
            if (draft.skipped) {
                AskUserQuestionAnswerItem(question.id)
            } else {
                // Blank text such as "  " is sent as null.
                AskUserQuestionAnswerItem(question.id, draft.selected, draft.custom.takeIf(String::isNotBlank))
            }
        },
    )

/** The question after [index], staying on the last one of [size]. */
fun advanceFrom(index: Int, size: Int): Int = if (index < size - 1) index + 1 else index
