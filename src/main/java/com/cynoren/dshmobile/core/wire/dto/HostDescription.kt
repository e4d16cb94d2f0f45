/*
 * Serializable body with one required string field, home, and nothing else.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class HostDescription(
    val home: String,
)
