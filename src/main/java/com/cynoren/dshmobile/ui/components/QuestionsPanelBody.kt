/*
 * Passes a question panel's content, state holders and callbacks straight through to
 * QuestionsPanelCard, adding only a height limit taken from the surrounding BoxWithConstraints and
 * a fixed compact inset. The MutableState and MutableIntState fields are the same objects the
 * caller holds, so any change the card makes to expanded, minimized, busy, complaint, failure,
 * drafts or index is seen by the caller. The class keeps no state of its own and must be invoked
 * from inside a BoxWithConstraints, whose scope supplies the maxHeight that is read.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswer
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionItem
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionOption
import com.cynoren.dshmobile.ui.theme.DsColors
import kotlinx.coroutines.CoroutineScope
import kotlin.comparisons.minOf

internal class QuestionsPanelBody(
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
  /**
   * The height limit is the smaller of the box's maxHeight and 600dp: a box 800dp tall gives the
   * card 600dp, while a box 450dp tall gives it 450dp.
   */
  @Composable
  operator fun invoke(
    boxScope: BoxWithConstraintsScope,
  ) {
    // All other arguments go to the card unchanged and under the same names.
    QuestionsPanelCard(
      onFocusChange = onFocusChange,
      colors = colors,
      question = question,
      questions = questions,
      dismissIsLocal = dismissIsLocal,
      enabled = enabled,
      expanded = expanded,
      minimized = minimized,
      statusContent = statusContent,
      busy = busy,
      complaint = complaint,
      failure = failure,
      scope = scope,
      onDismiss = onDismiss,
      bodyScroll = bodyScroll,
      draft = draft,
      options = options,
      multiSelect = multiSelect,
      drafts = drafts,
      index = index,
      onDraftsChange = onDraftsChange,
      onSubmit = onSubmit,
      // The card never grows past 600dp, even when the sheet allows more.
      maxHeight = minOf(boxScope.maxHeight, 600.dp),
      false,
      compactInset = true,
    )
  }
}
