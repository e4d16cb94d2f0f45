/*
 * Serializable entry with name, path and hidden flag, all required when decoding.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryEntry(
    val name: String,
    val path: String,
    val hidden: Boolean,
)
