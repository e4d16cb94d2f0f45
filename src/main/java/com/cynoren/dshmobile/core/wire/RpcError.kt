/*
 * Serializable error with a code and a message; details default to an empty JSON object when
 * absent.
 */
package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class RpcError(
    val code: String,
    val message: String,
    val details: JsonElement = JsonObject(emptyMap()),
)
