/*
 * Places the question panel inside the sheet's column. A full-width BoxWithConstraints measures
 * the room the sheet offers. A QuestionsPanelBody built from this class's values is then invoked
 * with that box's scope, so the card's height limit follows the sheet's constraints. Every value
 * is passed through unchanged, and state changes happen in the shared holders rather than here.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswer
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionItem
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionOption
import com.cynoren.dshmobile.ui.theme.DsColors
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor lists the same parameters, in the same order, as QuestionsPanelBody, and they
 * are forwarded by position. Because expanded, minimized and busy all have the type
 * MutableState<Boolean>, reordering either list would still compile but would wire the wrong
 * state.
 */
internal class QuestionsPanelSheetContent(
  private val onFocusChange: ((Boolean) -> Unit),
  private val colors: DsColors,
  private val question: AskUserQuestionItem,
  private val questions: List<AskUserQuestionItem>,
  private val dismissIsLocal: Boolean,
  private val enabled: Boolean,
  private val expanded: MutableState<Boolean>,
  private val minimized: MutableState<Boolean>,
  private val statusContent: ((Composer?, Int) -> Unit)?,
  private val busy: MutableState<Boolean>,
  private val complaint: MutableState<Complaint?>,
  private val failure: MutableState<String>,
  private val scope: CoroutineScope,
  private val onDismiss: (suspend () -> String),
  private val bodyScroll: ScrollState,
  private val draft: QuestionDraft?,
  private val options: List<AskUserQuestionOption>,
  private val multiSelect: Boolean,
  private val drafts: MutableState<List<QuestionDraft>>,
  private val index: MutableIntState,
  private val onDraftsChange: ((List<QuestionDraft>) -> Unit),
  private val onSubmit: (suspend (AskUserQuestionAnswer) -> String),
) {
  @Composable
  operator fun invoke(sheetScope: ColumnScope) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
      // A fresh QuestionsPanelBody is built whenever this block composes; it holds only
      // references. Passing this, the BoxWithConstraintsScope, gives it the maxHeight to cap.
      QuestionsPanelBody(
        onFocusChange,
        colors,
        question,
        questions,
        dismissIsLocal,
        enabled,
        expanded,
        minimized,
        statusContent,
        busy,
        complaint,
        failure,
        scope,
        onDismiss,
        bodyScroll,
        draft,
        options,
        multiSelect,
        drafts,
        index,
        onDraftsChange,
        onSubmit,
      )(this)
    }
  }
}
