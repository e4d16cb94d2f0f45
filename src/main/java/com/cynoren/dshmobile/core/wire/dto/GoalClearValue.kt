package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Acknowledgement value for a goal clear; [cleared] defaults to `true` and is
 * only written when it differs from the default (unless defaults are encoded).
 */
@Serializable
data class GoalClearValue(
    val cleared: Boolean = true,
)
