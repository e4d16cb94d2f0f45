package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** A provider whose models could not be listed, with the reason. */
@Serializable
data class ModelCatalogFailure(
    val name: String,
    val message: String,
)
