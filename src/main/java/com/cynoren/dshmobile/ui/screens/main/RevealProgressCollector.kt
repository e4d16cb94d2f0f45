package com.cynoren.dshmobile.ui.screens.main

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.flow.FlowCollector

internal class RevealProgressCollector(
    private val reveal: Animatable<Float, AnimationVector1D>,
) : FlowCollector<BackEventCompat> {
    /**
     * For example, progress 0.5 snaps reveal to 0.8, and progress 1 leaves it at 0.6.
     */
    override suspend fun emit(value: BackEventCompat) {
        // Shrink the reveal by up to 40% while the back gesture progresses.
        reveal.snapTo(1f - value.progress * BackPeek)
    }
}
