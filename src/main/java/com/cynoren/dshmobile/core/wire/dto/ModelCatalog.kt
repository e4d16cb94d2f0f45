package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * The models a host offers, grouped by provider: the [default] selection, the providers a call can
 * be routed to now, and the providers whose catalog failed to load.
 */
@Serializable
data class ModelCatalog(
    val default: ModelSelection,
    val routableProviders: List<String> = emptyList(),
    val groups: List<ModelCatalogGroup> = emptyList(),
    val failures: List<ModelCatalogFailure> = emptyList(),
)
