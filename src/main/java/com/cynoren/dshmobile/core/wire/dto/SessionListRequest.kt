/*
 * Serializable request with an optional cursor string, which decodes as null when absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionListRequest(
    val cursor: String? = null,
)
