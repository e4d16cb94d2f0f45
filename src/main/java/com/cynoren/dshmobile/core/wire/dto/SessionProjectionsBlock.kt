package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Bloque de proyecciones de una sesión.
 *
 * [values] se conserva como JSON sin interpretar; [kind] es opcional.
 */
@Serializable
data class SessionProjectionsBlock(
    val asOfSeq: Int,
    val values: Map<String, JsonElement> = emptyMap(),
    val kind: String? = null,
)
