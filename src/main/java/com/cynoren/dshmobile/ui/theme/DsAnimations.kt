/*
 * Defines shared motion in one object: two cubic easings, tween and spring specs with durations in
 * milliseconds, and enter and exit transitions built from them. Compose's + on transitions runs
 * the combined parts together. Each spec is one immutable value shared by every use.
 */
package com.cynoren.dshmobile.ui.theme

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/** DSH motion: easings, specs and the enter/exit transitions of screens, cards, docks and pops. */
object DsAnimations {
    /** Fast start, long soft landing: things arriving on screen. */
    val emphasizedDecelerate: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    /**
     * Starts slow and speeds up toward the end. Only slideOut uses it, so only leaving docks get
     * this curve.
     */
    private val emphasizedAccelerate: Easing = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)

    val fade: FiniteAnimationSpec<Float> = tween(180)
    /**
     * A damping ratio of 0.6 is below 1, so the press scale overshoots slightly and settles with a
     * small bounce.
     */
    val pressScale: FiniteAnimationSpec<Float> = spring(dampingRatio = 0.6f, stiffness = Spring.StiffnessMedium)
    val chevron: FiniteAnimationSpec<Float> = tween(200, easing = FastOutSlowInEasing)
    val expand: FiniteAnimationSpec<IntSize> = tween(240, easing = FastOutSlowInEasing)
    val tabSwapColor: FiniteAnimationSpec<Color> = tween(160)

    /**
     * Slides take 320 ms coming in and 200 ms going out, so arriving parts move more slowly than
     * leaving ones.
     */
    private val slide: FiniteAnimationSpec<IntOffset> = tween(320, easing = emphasizedDecelerate)
    private val slideOut: FiniteAnimationSpec<IntOffset> = tween(200, easing = emphasizedAccelerate)

    /** Screens slide in a little from the right and fade; the old one fades out. */
    val screenEnter: EnterTransition = slideInHorizontally(slide) { it / 8 } + fadeIn(tween(240))
    /**
     * The old screen only fades, in 160 ms, while the new one slides for 320 ms and fades in over
     * 240 ms.
     */
    val screenExit: ExitTransition = fadeOut(tween(160))

    /** Cards rise from just below and grow into place. */
    val cardEnter: EnterTransition =
        slideInVertically(slide) { it / 4 } + expandVertically(expand) + fadeIn(fade)
    /**
     * The exit reverses the card's growth and fade but not its rise.
     */
    val cardExit: ExitTransition = shrinkVertically(expand) + fadeOut(fade)

    /** Docks above the composer slide up from their bottom edge. */
    val dockEnter: EnterTransition = slideInVertically(slide) { it } + fadeIn(fade)
    /**
     * The offset lambda receives the dock's full height, so the dock leaves downward by its whole
     * height.
     */
    val dockExit: ExitTransition = slideOutVertically(slideOut) { it } + fadeOut(fade)

    /** Small floating parts pop in from 90 %. */
    val popEnter: EnterTransition = scaleIn(tween(160, easing = emphasizedDecelerate), initialScale = 0.9f) + fadeIn(tween(160))
    /**
     * Pops shrink back to 0.9 scale and fade in 120 ms, faster than their 160 ms entrance.
     */
    val popExit: ExitTransition = scaleOut(tween(120), targetScale = 0.9f) + fadeOut(tween(120))
}
