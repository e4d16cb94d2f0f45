/*
 * Shows short in-app messages. rememberDsToast keeps one nullable string in Compose state and
 * returns it with a setter. DsToastHost reads that state, animates the message in and out, and
 * writes null back through the same setter when its timer runs out or the card is tapped. The two
 * share only that state object, so any holder of the setter can show, replace or clear the toast.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.cynoren.dshmobile.ui.theme.Ds
import com.cynoren.dshmobile.ui.theme.DsAnimations
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.delay

/** How long a toast stays up unless it is tapped away or replaced. */
private const val TOAST_MS = 2_500L

/**
 * An in-app toast: the message currently shown (null when none) and the function that shows one,
 * or clears it with null. Hand the pair to [DsToastHost].
 */
@Composable
fun rememberDsToast(): Pair<State<String?>, (String?) -> Unit> {
    // Remembered at the call site, so the same state survives recomposition; it starts at null, so
    // nothing shows until the setter is called.
    val message = remember { mutableStateOf<String?>(null) }
    // Keyed on the state object, so the pair and its setter lambda keep the same identity across
    // recompositions.
    return remember(message) { message to { text: String? -> message.value = text } }
}

/**
 * Draws the message of [toast] as a small dark card that pops in, and clears it after a few
 * seconds or when tapped. A new message restarts the timer.
 */
@Composable
fun DsToastHost(toast: Pair<State<String?>, (String?) -> Unit>, modifier: Modifier = Modifier) {
    val message = toast.first.value
    // Keyed on the message, so a new text cancels the running delay and starts a fresh 2.5 s one;
    // setting the same string again leaves the key unchanged and does not restart it.
    LaunchedEffect(message) {
        if (message != null) {
            delay(TOAST_MS)
            // Clears through the shared setter, so the caller's state and this host stay in step.
            toast.second(null)
        }
    }
    AnimatedPresence(
        value = message,
        modifier = modifier,
        enter = DsAnimations.popEnter,
        exit = DsAnimations.popExit,
    ) { text ->
        Box(Modifier.fillMaxWidth().padding(DsSpacing.medium), contentAlignment = Alignment.TopCenter) {
            // The toast surface is dark in both themes, so its text is always the light label.
            Text(
                text = text,
                modifier = Modifier
                    .clip(DsShapes.menu)
                    .background(DsTheme.colors.toastBg)
                    .clickable { toast.second(null) }
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .padding(horizontal = DsSpacing.comfortable, vertical = DsSpacing.small),
                color = Ds.bluish50,
                style = DsType.small13,
            )
        }
    }
}
