package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Default-tolerant peek at the fields every session event carries. `data` is kept as raw JSON.
 *
 * This model also keeps `ignorable`, `sourceEventSeqs` and `surfaceOp` when present.
 */
@Serializable
data class SessionWireEvent(
    val type: String,
    val seq: Int,
    val time: Long,
    val data: JsonElement = JsonObject(emptyMap()),
    val ignorable: Boolean? = null,
    val sourceEventSeqs: List<Int>? = null,
    val surfaceOp: JsonElement? = null,
)
