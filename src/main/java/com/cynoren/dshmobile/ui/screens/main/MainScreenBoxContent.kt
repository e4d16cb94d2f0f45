package com.cynoren.dshmobile.ui.screens.main

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.DsToastHost
import com.cynoren.dshmobile.ui.theme.DsTheme

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Root content of the main screen: the chat screen, blurred as the details
 * panel is revealed, a scrim and the details panel sliding in from the end
 * edge, the predictive-back handler and the toast host.
 */
internal class MainScreenBoxContent(
    var reveal: Animatable<Float, AnimationVector1D>,
    var scope: CoroutineScope,
    var detailsOpen: MutableState<Boolean>,
    var store: SessionStore,
    var toast: Pair<State<String?>, (String?) -> Unit>,
    var drawerState: DrawerState,
    var automationSession: MutableState<String?>,
    var automationsOpen: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val density = LocalDensity.current
        val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        // The panel takes 88% of the width, capped at 380dp: 360dp wide gives 316.8dp, 500dp gives
        // 380dp.
        val panelWidth = minOf(maxWidth * 0.88f, 380.dp)
        val panelWidthPx = with(density) { panelWidth.toPx() }

        Box(
            Modifier
                .fillMaxSize()
                // A swipe from the end edge, or over the open panel, moves the details panel; on
                // release it settles by fling, then by distance, then by where it started.
                .pointerInput(isRtl, panelWidthPx) {
                    PanelDragGestureHandler(isRtl, panelWidthPx, reveal, scope, detailsOpen)(this)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            val revealValue = reveal.value

            // Main chat — blurred as it's "pushed back" while details are open.
            val blur = (6 * revealValue).dp
            Box(Modifier.fillMaxSize().blur(blur), contentAlignment = Alignment.TopStart) {
                ChatScreen(
                    // The menu button (☰, "Open sessions") toggles the drawer; the other opens details.
                    onMenuClick = { onMenuClick(scope, drawerState) },
                    onOpenDetails = { settleDetails(scope, detailsOpen, reveal, true) },
                    detailsOpen = detailsOpen.value,
                )
            }

            // Scrim and panel leave composition when fully closed, so nothing overlays the chat to
            // catch taps.
            if (revealValue > 0f) {
                val scrimInteraction = remember { MutableInteractionSource() }
                val scrimLabel = stringResource(R.string.common_close)
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = revealValue }
                        .background(DsTheme.colors.overlayMask)
                        .clickable(
                            interactionSource = scrimInteraction,
                            indication = null,
                            onClickLabel = scrimLabel,
                        ) { settleDetails(scope, detailsOpen, reveal, false) },
                )
                DetailsPanel(
                    onClose = { settleDetails(scope, detailsOpen, reveal, false) },
                    onOpenAutomations = {
                        automationSession.value = store.currentSessionId.value
                        automationsOpen.value = true
                        settleDetails(scope, detailsOpen, reveal, false)
                    },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .width(panelWidth)
                        .fillMaxHeight()
                        .offset {
                            // At reveal 0 the panel sits a full width past the end edge. At 0.25
                            // with 760px it is shifted 570px. In RTL the end is the left, hence
                            // the negation.
                            val x = ((1f - revealValue) * panelWidthPx).roundToInt()
                            IntOffset(if (isRtl) -x else x, 0)
                        },
                )
            }

            // Hardware / predictive back closes Details; the handler is only
            // enabled while the panel is open.
            PredictiveBackHandler(detailsOpen.value) { progress ->
                detailsBackHandler(reveal, scope, detailsOpen, progress)
            }

            // In-app toast, drawn last so it sits above the chat and details.
            DsToastHost(toast, Modifier.align(Alignment.TopCenter))
        }
    }

    private fun onMenuClick(scope: CoroutineScope, state: DrawerState) {
        scope.launch { state.toggleDrawer() }
    }

}
