/*
 * Serializable registry settings; missing fields decode to null, or to an empty fallback list.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PluginRegistries(
    val registry: String? = null,
    val fallbackRegistries: List<String> = emptyList(),
    val resolved: String? = null,
)
