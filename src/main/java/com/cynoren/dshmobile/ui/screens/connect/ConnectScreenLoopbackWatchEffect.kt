package com.cynoren.dshmobile.ui.screens.connect

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Stops the loopback watch when the screen is paused or leaves composition.
 */
class ConnectScreenLoopbackWatchEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val viewModel: ConnectViewModel,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause, or on leaving composition while resumed, whatever mode is selected.
     */
    override fun runPauseOrOnDisposeEffect() {
      viewModel.stopLoopbackWatch()
    }
}
