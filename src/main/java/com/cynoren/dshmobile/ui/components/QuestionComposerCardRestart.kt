/*
 * Keeps all twelve arguments of a questionComposerCard call plus three integer masks as fields,
 * and its invoke hands them back to questionComposerCard with the composer and the Int it
 * receives. Because it is a two-argument function of a nullable Composer and an Int, it can be
 * stored and called later with the same captured inputs.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswer
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionItem

// Restart lambda: re-runs the card with the captured arguments and change flags.
class QuestionComposerCardRestart(
  val text: String,
  val items: List<AskUserQuestionItem>,
  val statusContent: ((Composer?, Int) -> Unit),
  val onFocusChange: ((Boolean) -> Unit),
  val modifier: Modifier,
  val enabled: Boolean,
  val allowDismiss: Boolean,
  val notice: String?,
  val drafts: List<QuestionDraft>,
  val onDraftsChange: ((List<QuestionDraft>) -> Unit),
  val onSubmit: (suspend (AskUserQuestionAnswer) -> String),
  val onDismiss: (suspend () -> String),
  val changedMask: Int,
  val changedMaskRest: Int,
  val defaultMask: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * The composer and force are not read here; both go through unchanged as the last two arguments.
   */
  public override operator fun invoke(composer: Composer?, force: Int) {
    // Order must match the callee's parameters: the twelve fields, then changedMask,
    // changedMaskRest, defaultMask, composer and force. Swapping enabled with allowDismiss, or any
    // two Ints, would still compile.
    questionComposerCard(
      text,
      items,
      statusContent,
      onFocusChange,
      modifier,
      enabled,
      allowDismiss,
      notice,
      drafts,
      onDraftsChange,
      onSubmit,
      onDismiss,
      changedMask,
      changedMaskRest,
      defaultMask,
      composer,
      force,
    )
  }
}
