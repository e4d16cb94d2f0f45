/*
 * Moves the details panel to its open or shut resting place. The flag is written synchronously, so
 * readers see the target at once. A coroutine launched in the caller's scope then springs the
 * shared reveal value toward 1 or 0 from wherever it is.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Springs the details panel open or shut from where it is, carrying a fling's [velocity] (panel
 * widths a second). [detailsOpen] takes the target at once, so it holds even if the spring is cut
 * short; a new call's spring replaces one still running.
 */
internal fun settleDetails(
    scope: CoroutineScope,
    detailsOpen: MutableState<Boolean>,
    reveal: Animatable<Float, AnimationVector1D>,
    opening: Boolean,
    velocity: Float = 0f,
) {
    detailsOpen.value = opening
    scope.launch { reveal.animateTo(if (opening) 1f else 0f, PanelSpring, velocity) }
}
