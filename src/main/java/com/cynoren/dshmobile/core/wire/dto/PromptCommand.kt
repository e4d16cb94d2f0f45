/*
 * Serializable prompt command with a kind and optional text.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as kind "success" and null text.
 */
@Serializable
data class PromptCommand(
    val kind: String = "success",
    val text: String? = null,
)
