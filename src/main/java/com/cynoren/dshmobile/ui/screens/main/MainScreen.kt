/*
 * Builds the main screen around state hoisted here and handed down as MutableState objects: the
 * automation open flag and session, the details expansion flag and its reveal animation, and the
 * store's connection and automation capability flows. Two effects react to those flows. One sends
 * the user back to pairing on a connection failure that can't be retried. The other closes the
 * automation screen when the host reports automation unavailable. The drawer content and the box
 * content get the same scope and state objects, so a change made in one is seen by the other and
 * by the automation check at the end.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.ConnectFailure
import com.cynoren.dshmobile.ui.rememberSessionStore
import com.cynoren.dshmobile.ui.components.rememberDsToast
import kotlinx.coroutines.launch

internal const val DrawerWidthFraction = 0.9f
internal const val BackPeek = 0.4f
internal const val CommitFraction = 0.2f
internal const val FlingFraction = 0.8f
/**
 * A damping ratio of 0.9 is just under critical (1.0), so the panel settles with at most a slight
 * overshoot; stiffness 600 lies between the library's medium-low (400) and medium (1500) presets.
 */
internal val PanelSpring: SpringSpec<Float> = spring(dampingRatio = 0.9f, stiffness = 600f)

/**
 * The main screen: a modal drawer and a content area whose details panel is driven by one
 * [Animatable].
 */
@Composable
fun MainScreen(onReplacePairedHost: () -> Unit, onOpenSettings: () -> Unit) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Each flag is kept both as a state object and as a delegated var: the objects go to the
    // drawer and box content, which write them, and the vars let this function read and write the
    // same value.
    val automationsOpenState = remember { mutableStateOf(false) }
    var automationsOpen by automationsOpenState
    val automationSessionState = remember { mutableStateOf<String?>(null) }
    var automationSession by automationSessionState
    val sessionStore = rememberSessionStore()
    // Collection pauses while the lifecycle is below STARTED, so the failure effect below does not
    // fire while the screen is in the background.
    val connection by sessionStore.connectionState.collectAsStateWithLifecycle()
    // A pairing the harness or relay no longer accepts can't be retried: the user pairs anew.
    LaunchedEffect(connection.failure) {
        // The effect is keyed on the failure value, so it runs again only when the failure
        // changes; the same failure seen twice in a row does not call onReplacePairedHost twice.
        val failure = connection.failure
        if (failure == ConnectFailure.Pairing || failure == ConnectFailure.RelaySession) onReplacePairedHost()
    }
    val automationAvailable by sessionStore.automationAvailable.collectAsStateWithLifecycle()
    val toast = rememberDsToast()
    // Resolved here in composition because stringResource can't be called inside the effect's
    // coroutine.
    val unsupported = stringResource(R.string.ux_b_automation_unavailable)
    // If automation is reported unavailable while its screen is open, close the screen and tell
    // the user. An unknown (null) capability leaves the screen open.
    LaunchedEffect(automationAvailable, automationsOpen) {
        if (automationAvailable == false && automationsOpen) {
            automationsOpen = false
            // Unlike back, this path also clears the session, so a later open does not reuse it.
            automationSession = null
            toast.second(unsupported)
        }
    }
    val detailsExpandedState = remember { mutableStateOf(false) }
    var detailsExpanded by detailsExpandedState
    // 0f is fully collapsed and 1f is fully expanded.
    val detailsReveal = remember { Animatable(0f) }

    // Records the target state, then springs the panel to it, carrying over any fling velocity.
    fun settleDetails(open: Boolean, velocity: Float = 0f) {
        // The flag changes immediately, so it reflects the target even if the spring is cancelled
        // midway.
        detailsExpanded = open
        // Starting a new animateTo cancels any spring still running, so the panel always heads to
        // the latest target.
        scope.launch { detailsReveal.animateTo(if (open) 1f else 0f, animationSpec = PanelSpring, initialVelocity = velocity) }
    }

    // Opening settings launches the drawer's close animation without awaiting it, so
    // onOpenSettings runs at once while the drawer is still closing.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MainScreenContent(
                drawerState = drawerState,
                scope = scope,
                onOpenSettings = {
                    scope.launch { drawerState.close() }
                    onOpenSettings()
                },
                automationSession = automationSessionState,
                automationsOpen = automationsOpenState,
            )
        },
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // MainScreenBoxContent is built anew on each recomposition of this block, and its
            // Content runs with it as receiver inside the constrained box.
            with(
                MainScreenBoxContent(
                    reveal = detailsReveal,
                    scope = scope,
                    detailsOpen = detailsExpandedState,
                    store = sessionStore,
                    toast = toast,
                    drawerState = drawerState,
                    automationSession = automationSessionState,
                    automationsOpen = automationsOpenState,
                ),
            ) { Content() }
        }
    }

    // A false capability hides the screen at once, before the effect above resets the flag. Null
    // still shows it.
    if (automationsOpen && automationAvailable != false) {
        // Back clears only the open flag. The session stays until the next open overwrites it.
        AutomationScreen(automationSession, onClose = { automationsOpen = false })
    }
}
