package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * List of job rows, each kept as a raw JSON element.
 */
@Serializable
data class JobListFrame(
    val type: String = "rows",
    val jobs: List<JsonElement> = emptyList(),
)
