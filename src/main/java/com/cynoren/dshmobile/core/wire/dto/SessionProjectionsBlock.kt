package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A session's block of projections.
 *
 * [values] is kept as uninterpreted JSON; [kind] is optional.
 */
@Serializable
data class SessionProjectionsBlock(
    val asOfSeq: Int,
    val values: Map<String, JsonElement> = emptyMap(),
    val kind: String? = null,
)
