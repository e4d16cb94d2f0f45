/*
 * Jumps the reveal fraction straight to a value without animating, once per drag move.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapRevealTo(reveal: Animatable<Float, AnimationVector1D>, next: Float) = reveal.snapTo(next)
