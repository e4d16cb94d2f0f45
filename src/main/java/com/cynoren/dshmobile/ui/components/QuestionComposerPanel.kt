/*
 * Replays the question UI for a restart. QuestionComposerCardRestart calls questionComposerCard
 * with its captured fields, which forwards them unchanged to questionComposerPanel. That function
 * uses runIn to call QuestionsPanel inside the given composer with the restart's flags. Some
 * arguments are renamed on the way: text becomes requestKey, allowDismiss becomes dismissIsLocal,
 * and notice becomes resetKey. runIn throws IllegalArgumentException when the composer is null.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswer
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionItem

/**
 * Re-runs the question panel for a restart ([QuestionComposerPanelRestart]) in [composer]: the full
 * [QuestionsPanel] with the captured arguments. The change masks describe the first call and
 * are left to the panel's own restart handling.
 */
internal fun questionComposerPanel(
    text: String,
    items: List<AskUserQuestionItem>,
    statusContent: (Composer?, Int) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    allowDismiss: Boolean,
    notice: String?,
    drafts: List<QuestionDraft>,
    onDraftsChange: (List<QuestionDraft>) -> Unit,
    onSubmit: suspend (AskUserQuestionAnswer) -> String,
    onDismiss: suspend () -> String,
    changedMask: Int,
    changedMaskRest: Int,
    defaultMask: Int,
    composer: Composer?,
    force: Int,
) = runIn(composer, force) {
    // A null notice and an empty one give the same resetKey. statusContent is held as a plain
    // (Composer?, Int) function, so it is wrapped in a composable lambda that passes it the
    // current composer and 0 as its flags.
    QuestionsPanel(
        requestKey = text,
        questions = items,
        onSubmit = onSubmit,
        onDismiss = onDismiss,
        modifier = modifier,
        enabled = enabled,
        dismissIsLocal = allowDismiss,
        resetKey = notice.orEmpty(),
        initialDrafts = drafts,
        onDraftsChange = onDraftsChange,
        statusContent = { statusContent(currentComposer, 0) },
        onFocusChange = onFocusChange,
    )
}

/**
 * Re-runs the question card for a restart ([QuestionComposerCardRestart]); the card is the same
 * full [QuestionsPanel] as [questionComposerPanel].
 */
internal fun questionComposerCard(
    text: String,
    items: List<AskUserQuestionItem>,
    statusContent: (Composer?, Int) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    allowDismiss: Boolean,
    notice: String?,
    drafts: List<QuestionDraft>,
    onDraftsChange: (List<QuestionDraft>) -> Unit,
    onSubmit: suspend (AskUserQuestionAnswer) -> String,
    onDismiss: suspend () -> String,
    changedMask: Int,
    changedMaskRest: Int,
    defaultMask: Int,
    composer: Composer?,
    force: Int,
) = questionComposerPanel(
    text, items, statusContent, onFocusChange, modifier, enabled, allowDismiss, notice, drafts,
    onDraftsChange, onSubmit, onDismiss, changedMask, changedMaskRest, defaultMask, composer, force,
)

/** Runs [content] in [composer] the way compiled code calls a composable lambda. */
@Suppress("UNCHECKED_CAST")
private fun runIn(composer: Composer?, force: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(requireNotNull(composer), force)
}
