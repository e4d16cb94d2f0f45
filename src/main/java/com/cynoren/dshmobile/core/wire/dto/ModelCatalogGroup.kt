package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** One provider of the catalog and its models; [id] is the provider id a selection names. */
@Serializable
data class ModelCatalogGroup(
    val id: String,
    val name: String,
    val models: List<ModelCatalogModel> = emptyList(),
)
