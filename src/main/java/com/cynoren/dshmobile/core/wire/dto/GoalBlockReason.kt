/*
 * Serializable reason made of a code string and a message string.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoalBlockReason(
    val code: String,
    val message: String,
)
