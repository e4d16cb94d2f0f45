/*
 * Serializable preset entry; only description may be absent, defaulting to null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PresetOption(
    val value: String,
    val name: String,
    val description: String? = null,
)
