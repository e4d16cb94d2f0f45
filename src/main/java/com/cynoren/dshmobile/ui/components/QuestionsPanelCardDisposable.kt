/*
 * Ends a Compose disposable effect by passing false to the focus callback that
 * questionsPanelCardReportFocus gives for reportFocus.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class QuestionsPanelCardDisposable(
  private val reportFocus: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
  public override fun dispose() {
    questionsPanelCardReportFocus(reportFocus).invoke(false)
  }
}
