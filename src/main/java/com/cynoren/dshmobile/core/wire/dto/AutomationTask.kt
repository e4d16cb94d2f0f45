package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * An automation of a session: a [prompt] sent on a [schedule] while [status] is "active". [model]
 * is the fixed model it runs with, empty when the session's model is used.
 */
@Serializable
data class AutomationTask(
    val id: String,
    val sessionId: String,
    val title: String,
    val status: String,
    val prompt: String,
    /** The schedule document as the host keeps it; absent or 0 for a task only run by hand. */
    val schedule: JsonElement? = null,
    val model: String = "",
)
