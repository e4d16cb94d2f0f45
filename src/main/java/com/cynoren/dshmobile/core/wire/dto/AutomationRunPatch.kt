package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Saves an automation as a whole: its status, title, prompt and the [recurrence] it runs on. */
@Serializable
data class AutomationRunPatch(
    val sessionId: String,
    val taskId: String,
    val status: String,
    val title: String,
    val prompt: String,
    val recurrence: JsonElement? = null,
)
