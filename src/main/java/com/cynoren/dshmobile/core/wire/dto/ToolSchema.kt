package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Tool schema declaration. */
@Serializable
public data class ToolSchema(
    val name: String,
    val description: String,
    val parameters: JsonElement,
)
