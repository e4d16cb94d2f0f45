package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Provider + model + optional context window of a request.
 */
@Serializable
data class RequestContextData(
    val provider: String,
    val model: String,
    val contextWindow: Int? = null,
)
