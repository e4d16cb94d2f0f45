package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 *  The last-used and the next model selection, each optional.
 */
@Serializable
data class ModelSelectionProjection(
    val lastUsed: ModelSelection? = null,
    val next: ModelSelection? = null,
)
