/*
 * Builds the stop control on the shared circle action, pairing a long-press haptic with the stop
 * callback so the tap is felt as well as seen.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.theme.DsColors

/** The composer's Stop button: a 40 dp danger circle that stops the running turn, with a haptic tick. */
@Composable
internal fun stopButton(colors: DsColors, haptics: HapticFeedback, onStop: () -> Unit) {
    CircleAction(
        Icons.Filled.Stop,
        stringResource(R.string.chat_composer_stop),
        40,
        colors.danger,
        colors.onAccent,
        true,
        {
            // The LongPress haptic type is used even for this plain tap, and it fires before
            // onStop is called, on every press.
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onStop()
        },
    )
}
