package com.cynoren.dshmobile.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Thin wrapper around `View.performHapticFeedback` exposing the
 * tick/confirm/reject/attention effects. `confirm` and `reject` fall back
 * to `VIRTUAL_KEY` below API 30.
 *
 * The `view` param is captured so call sites just do `LocalView.current`
 * once and pass the controller into sheets.
 */
class DsHaptics(private val view: View) {
    /**
     * CONFIRM and REJECT exist only from API 30. The constants are compile-time ints, so naming
     * them is harmless on older devices, which get VIRTUAL_KEY instead.
     */
    fun confirm() = perform(HapticFeedbackConstants.CONFIRM.takeIf { Build.VERSION.SDK_INT >= 30 }
        ?: HapticFeedbackConstants.VIRTUAL_KEY)
    fun reject() = perform(HapticFeedbackConstants.REJECT.takeIf { Build.VERSION.SDK_INT >= 30 }
        ?: HapticFeedbackConstants.VIRTUAL_KEY)
    fun tick() = perform(HapticFeedbackConstants.CLOCK_TICK)
    fun attention() = perform(HapticFeedbackConstants.LONG_PRESS)

    private fun perform(constant: Int) {
        @Suppress("DEPRECATION")
        view.performHapticFeedback(constant)
    }
}
