/*
 * Carries an attempt's required turn and step numbers plus an untyped JSON stream, which defaults
 * to an empty JSON array when absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

@Serializable
data class AssistantAttemptData(
    val turn: Int,
    val step: Int,
    val stream: JsonElement = JsonArray(emptyList()),
)
