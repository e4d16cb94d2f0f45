/*
 * Shows one hint string for the selected connection mode as small padded text. The two mode flags
 * pick the string and the warn flag picks only the color, so a warning never changes the wording.
 */
package com.cynoren.dshmobile.ui.screens.connect

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsType

/**
* Short explanation of what the currently selected connection mode means.
*/
internal class ConnectScreenModeHint(
    private val loopbackMode: Boolean,
    private val relayMode: Boolean,
    private val warn: Boolean,
    private val colors: DsColors
) {
    @Composable
    fun Content() {
      // Loopback is checked first, so if both flags are true the loopback hint wins; with neither
      // set, the LAN hint is the fallback.
      val text = if (loopbackMode) R.string.connect_mode_loopback_hint
      else if (relayMode) R.string.connect_mode_relay_hint
      else R.string.connect_mode_lan_hint
      // Arguments are positional: text, then modifier, then color.
      Text(
          stringResource(text),
          Modifier.padding(DsSpacing.medium),
          if (warn) colors.warnLabel else colors.labelTertiary,
          style = DsType.small13,
      )
    
  }
}
