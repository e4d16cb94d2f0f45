package com.cynoren.dshmobile.ui.screens.main

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** Follows a back gesture over the open details panel: it peeks shut as the gesture goes, closes when it completes, reopens when it's cancelled. */
internal suspend fun detailsBackHandler(
    reveal: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    detailsOpen: MutableState<Boolean>,
    progress: Flow<BackEventCompat>,
) = BackProgressHandler(reveal, scope, detailsOpen)(progress)
