/*
 * Serializable search result: a list of SessionSearchItem plus a hasMore flag.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionSearchValue(
    val items: List<SessionSearchItem> = emptyList(),
    val hasMore: Boolean,
)
