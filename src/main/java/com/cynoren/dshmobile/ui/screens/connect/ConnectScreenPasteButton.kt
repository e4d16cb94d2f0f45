/*
 * Renders an icon button that copies the clipboard's text into the shared host field state. The
 * paste handler is remembered per clipboard and host state, so it is rebuilt only when either
 * changes. The colors set only the icon tint.
 */
package com.cynoren.dshmobile.ui.screens.connect

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.theme.DsColors

/**
* Trailing-icon button that reads the clipboard and pastes into the host field.
*/
internal class ConnectScreenPasteButton(
    private val clipboard: ClipboardManager,
    private val hostState: MutableState<String>,
    private val colors: DsColors
) {
    @Composable
    fun Content() {
      // Paste the trimmed clipboard text; an empty or missing clip is ignored.
      val onPaste = remember(clipboard, hostState) {
        {
          // getText returns null when the clipboard holds no text, which skips the paste.
          val clip = clipboard.getText()
          if (clip != null) {
            // Example: "  abc \n" becomes "abc". Whitespace-only text becomes null, so the field
            // keeps its old value.
            val cleaned = clip.text.trim().takeIf { it.isNotEmpty() }
            if (cleaned != null) {
              hostState.value = cleaned
            }
          }
        }
      }
      // The label string is the button's content description.
      DsIconButton(
          Icons.Outlined.ContentPaste,
          stringResource(R.string.connect_paste),
          onPaste,
          tint = colors.labelTertiary,
      )
    
  }
}
