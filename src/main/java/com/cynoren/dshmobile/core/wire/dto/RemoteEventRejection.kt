/*
 * Models a JSON rejection: name and message must be present, while code and details fall back to
 * null when missing.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RemoteEventRejection(
    val name: String,
    val message: String,
    val code: String? = null,
    val details: JsonElement? = null,
)
