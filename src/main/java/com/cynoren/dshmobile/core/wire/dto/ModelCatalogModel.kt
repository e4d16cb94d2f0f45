/*
 * Holds one model entry of a provider's catalog; when a field is absent, decoding uses that
 * field's default.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** One model of a provider; [reasoning] lists the reasoning efforts it takes, if any. */
@Serializable
data class ModelCatalogModel(
    val id: String,
    val name: String,
    val description: String? = null,
    val reasoning: Reasoning? = null,
) {
    /**
     * A model without a reasoning block has null here, and a block without efforts gives an empty
     * list.
     */
    @Serializable
    data class Reasoning(val efforts: List<Effort> = emptyList())

    /** A reasoning effort level: [id] is what a selection names, [name] what the user sees. */
    @Serializable
    data class Effort(val id: String, val name: String)
}
