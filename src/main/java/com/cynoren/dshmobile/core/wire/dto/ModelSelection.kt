package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 *  A selected provider and model, with an optional reasoning effort.
 */
@Serializable
data class ModelSelection(
    val provider: String,
    val model: String,
    val reasoningEffort: String? = null,
)
