/*
 * Close icon button labelled with the shared close string; a tap calls questionsPanelSetExpanded
 * with expanded and false.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R

internal class QuestionsPanelCloseIcon(
  private val expanded: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    val contentDescription: String = stringResource(R.string.common_close)
    // Keyed on expanded, so the click lambda survives recompositions and is rebuilt only when a
    // different state object is passed in.
    val onClick: () -> Unit = remember(expanded) {
      { questionsPanelSetExpanded(expanded, false) }
    }
    DsIconButton(
      Icons.Filled.Close,
      contentDescription,
      onClick,
    )
  }
}
