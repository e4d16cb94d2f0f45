/*
 * StreamChunk subtype pairing a type string with the chunk's raw JSON.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.json.JsonElement

data class UnknownStreamChunk(
    val type: String,
    val raw: JsonElement,
) : StreamChunk()
