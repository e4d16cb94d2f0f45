/*
 * Runs one pointer gesture that drags the details panel's reveal fraction, clamped to 0..1, where
 * a higher value means more open. The gesture is dropped unless the press starts near the panel
 * edge and, while closed, first moves toward opening. Each move then snaps reveal through
 * snapRevealTo in a launched coroutine, and the finally block picks open or closed and hands that
 * to settleDetails.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Swipe-to-open/close the details panel. RTL: reveal grows when swiping right (the panel
// sits at the left edge); LTR: mirrored. When the drag ends, the panel settles open or closed
// by fling velocity, then by distance moved, then by the starting reveal.
internal suspend fun AwaitPointerEventScope.detailsSwipeGesture(
    rtl: Boolean,
    width: Float,
    edgeBandPx: Float,
    panelPx: Float,
    reveal: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    detailsOpen: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val startFromEdge = if (rtl) down.position.x else width - down.position.x
    // Distance is taken from the panel's edge, so LTR width 1000 with a press at x 980 gives 20.
    // While open the press may land anywhere over the panel; while closed it must land inside the
    // edge band.
    if (if (detailsOpen.value) startFromEdge > panelPx else startFromEdge > edgeBandPx) return
    var dragging = false
    val drag =
        awaitHorizontalTouchSlopOrCancellation(down.id) { change, overSlop ->
            dragging = detailsOpen.value || if (rtl) overSlop > 0f else overSlop < 0f
            if (dragging) change.consume()
        }
    if (drag == null || !dragging) return
    val velocityTracker = VelocityTracker()
    val startReveal = reveal.value
    try {
        while (true) {
            val event = awaitPointerEvent()
            // The drag ends if the tracked pointer is missing from the event.
            val tracked = event.changes.find { it.id == down.id } ?: break
            velocityTracker.addPosition(tracked.uptimeMillis, tracked.position)
            // A change already consumed by another handler ends the drag as well.
            if (tracked.changedToUpIgnoreConsumed() || tracked.isConsumed) break
            val dragTowardOpen = if (rtl) tracked.positionChange().x else -tracked.positionChange().x
            val consumed = dragTowardOpen.also { tracked.consume() }
            // Pixels become a fraction of the panel width: with panelPx 300, a 30 px move toward
            // opening adds 0.1.
            val next = (reveal.value + consumed / panelPx).coerceIn(0f, 1f)
            coroutineScope.launch { snapRevealTo(reveal, next) }
        }
    } finally {
        val vx = velocityTracker.calculateVelocity().x
        val velocityTowardOpen = if (rtl) vx else -vx
        // Pixels per second divided by panelPx gives panel widths per second, which is the unit
        // FlingFraction is compared against.
        val nearest = velocityTowardOpen / panelPx
        val movement = reveal.value - startReveal
        val open =
            when {
                abs(nearest) > FlingFraction -> nearest > 0f
                abs(movement) > CommitFraction -> movement > 0f
                else -> startReveal > 0.5f
            }
        // Because this runs in finally, the panel is also settled when the gesture coroutine is
        // cancelled mid-drag.
        settleDetails(coroutineScope, detailsOpen, reveal, open, nearest)
    }
}

/** [detailsSwipeGesture] as the block that awaitEachGesture runs for each gesture. */
internal fun panelDragBlock(
    rtl: Boolean,
    panelWidthPx: Float,
    edgeBandPx: Float,
    panelPx: Float,
    reveal: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    detailsOpen: MutableState<Boolean>,
): suspend AwaitPointerEventScope.() -> Unit = {
    detailsSwipeGesture(rtl, panelWidthPx, edgeBandPx, panelPx, reveal, scope, detailsOpen)
}
