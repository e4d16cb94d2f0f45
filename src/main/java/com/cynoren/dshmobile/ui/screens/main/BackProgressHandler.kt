/*
 * Turns a back-gesture event flow into a details-panel reveal: RevealProgressCollector moves the
 * shared reveal animatable for each event, then settleDetails finishes the transition using the
 * same scope, detailsOpen state and reveal.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class BackProgressHandler(
    private val reveal: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val detailsOpen: MutableState<Boolean>,
) {
    suspend operator fun invoke(flow: Flow<BackEventCompat>) {
        // A completed back gesture closes the details; a cancelled one keeps them open.
        try {
            flow.collect(RevealProgressCollector(reveal))
            settleDetails(scope, detailsOpen, reveal, opening = false)
        } catch (cancel: CancellationException) {
            settleDetails(scope, detailsOpen, reveal, opening = true)
            // Rethrowing after settling lets the calling coroutine still see the cancellation
            // instead of treating it as a normal completion.
            throw cancel
        }
    }
}
