/*
 * Hands pointer gestures on a panel to panelDragBlock, which awaitEachGesture runs once per
 * gesture, together with the layout direction, panelPx, the shared reveal animatable, scope and
 * detailsOpen.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class PanelDragGestureHandler(
    private val rtl: Boolean,
    private val panelPx: Float,
    private val reveal: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val detailsOpen: MutableState<Boolean>,
) {
    suspend operator fun invoke(pointerScope: PointerInputScope) {
        // The width and the 28 dp edge band are read once here, so every gesture handled in this
        // call uses them even if the panel is later resized.
        val panelWidthPx = pointerScope.size.width.toFloat()
        val edgeBandPx = with(pointerScope) { 28.dp.toPx() }
        pointerScope.awaitEachGesture(panelDragBlock(
            rtl = rtl,
            panelWidthPx = panelWidthPx,
            edgeBandPx = edgeBandPx,
            panelPx = panelPx,
            reveal = reveal,
            scope = scope,
            detailsOpen = detailsOpen,
        ))
    }
}
