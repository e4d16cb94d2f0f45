package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Sets an automation's [status] to "active" or "inactive". */
@Serializable
data class AutomationStatusPatch(
    val sessionId: String,
    val taskId: String,
    val status: String,
)
