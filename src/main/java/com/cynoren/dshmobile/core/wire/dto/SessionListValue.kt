/*
 * Serializable wrapper for SessionSummary items, decoding to an empty list when items is absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionListValue(
    val items: List<SessionSummary> = emptyList(),
)
