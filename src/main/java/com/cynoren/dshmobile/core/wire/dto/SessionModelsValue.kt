package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * The model picker of an open session: the [current] selection, whether it can be routed now, and
 * the catalog's groups and failures.
 */
@Serializable
data class SessionModelsValue(
    val current: ModelSelection,
    val routable: Boolean,
    val groups: List<ModelCatalogGroup> = emptyList(),
    val failures: List<ModelCatalogFailure> = emptyList(),
)
