package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Full-section replace inside a namespace. */
@Serializable
data class SettingsReplaceRequest(
    val ns: String,
    val section: Map<String, JsonElement> = emptyMap(),
    val expectedRevision: Long? = null,
)
