package com.cynoren.dshmobile.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import com.cynoren.dshmobile.ui.theme.DsAnimations

/**
 * Shows [content] while [value] is non-null. After the value clears, the last
 * non-null value stays composed so the [exit] transition can play instead of
 * the content disappearing at once.
 */
@Composable
fun <T : Any> AnimatedPresence(
    value: T?,
    modifier: Modifier = Modifier,
    enter: EnterTransition = DsAnimations.dockEnter,
    exit: ExitTransition = DsAnimations.dockExit,
    content: @Composable (T) -> Unit,
) {
    var current by remember { mutableStateOf(value) }
    // Keep the last non-null value around so `content` always receives T while
    // AnimatedVisibility animates it out.
    SideEffect { if (value != null) current = value }
    // Prefer the fresh value, since current only catches up after SideEffect runs
    // post-composition; fall back to current once value clears.
    val shown = value ?: current
    AnimatedVisibility(
        visible = value != null,
        modifier = modifier,
        enter = enter,
        exit = exit,
    ) {
        // Shown is null only when no non-null value has arrived yet, and then visible is false, so
        // nothing is drawn.
        shown?.let { content(it) }
    }
}

/**
 * Press-scale feedback: scales a control to [pressed] while it is pressed and
 * back to full size when released. Relies on the caller sharing the
 * [interactionSource] with the clickable it decorates.
 */
fun Modifier.pressScale(
    interactionSource: InteractionSource,
    pressed: Float = 0.96f,
): Modifier = composed {
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (isPressed) pressed else 1f,
        animationSpec = DsAnimations.pressScale,
        label = "pressScale",
    )
    // Scaling in the graphics layer shrinks only the drawing, so layout size and neighbours stay
    // put; at 0.96 the control draws 4% smaller.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/** Remember a [DsHaptics] for the current view. */
@Composable
fun rememberDsHaptics(): DsHaptics {
    val view = LocalView.current
    // Keyed on the view so a different view gets its own DsHaptics.
    return remember(view) { DsHaptics(view) }
}
