/*
 * Bridges state kept in holders to the self-contained QuestionsPanel. Drafts flow down as the
 * panel's initial drafts, read from the holder during composition. They flow back up through the
 * panel's change callback. The two helpers read the latest focus callback from its holder and set
 * the sheet's expanded flag.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswer
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionItem
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionOption
import com.cynoren.dshmobile.ui.theme.DsColors
import kotlinx.coroutines.CoroutineScope

/**
 * The question card in the sheet-body shape ([QuestionsPanelBody]) that hands its state in as
 * holders. It shows [QuestionsPanel], the full panel, for the same request within [maxHeight]:
 * the panel starts from the held drafts and writes each change back into [drafts] before telling
 * [onDraftsChange]; the panel keeps its own step, busy and feedback state.
 */
@Composable
internal fun QuestionsPanelCard(
    onFocusChange: (Boolean) -> Unit,
    colors: DsColors,
    question: AskUserQuestionItem,
    questions: List<AskUserQuestionItem>,
    dismissIsLocal: Boolean,
    enabled: Boolean,
    expanded: MutableState<Boolean>,
    minimized: MutableState<Boolean>,
    statusContent: ((Composer?, Int) -> Unit)?,
    busy: MutableState<Boolean>,
    complaint: MutableState<Complaint?>,
    failure: MutableState<String>,
    scope: CoroutineScope,
    onDismiss: suspend () -> String,
    bodyScroll: ScrollState,
    draft: QuestionDraft?,
    options: List<AskUserQuestionOption>,
    multiSelect: Boolean,
    drafts: MutableState<List<QuestionDraft>>,
    index: MutableIntState,
    onDraftsChange: (List<QuestionDraft>) -> Unit,
    onSubmit: suspend (AskUserQuestionAnswer) -> String,
    maxHeight: Dp,
    inSheet: Boolean,
    compactInset: Boolean,
) {
    // The key is the question ids joined by "/", so ids q1 and q2 give "q1/q2", and it changes
    // whenever the set or order of questions does. Each change is written to the holder before the
    // caller's callback runs, so the held list is already current when that callback sees it. The
    // two-argument status content is wrapped into a no-argument lambda that runs it with the
    // current composer and a flags word of 0. Null status content stays null.
    QuestionsPanel(
        requestKey = questions.joinToString("/") { it.id },
        questions = questions,
        onSubmit = onSubmit,
        onDismiss = onDismiss,
        modifier = Modifier.heightIn(max = maxHeight),
        enabled = enabled,
        dismissIsLocal = dismissIsLocal,
        initialDrafts = drafts.value,
        onDraftsChange = {
            drafts.value = it
            onDraftsChange(it)
        },
        statusContent = statusContent?.let { content -> { content(currentComposer, 0) } },
        onFocusChange = onFocusChange,
    )
}

/** The focus callback a disposed card reports its lost focus to: the latest one held. */
internal fun questionsPanelCardReportFocus(reportFocus: State<(Boolean) -> Unit>): (Boolean) -> Unit =
    reportFocus.value

/** Opens or closes the question sheet held in [expanded]. */
internal fun questionsPanelSetExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    // Any composable that reads expanded during composition recomposes after this write.
    expanded.value = value
}
