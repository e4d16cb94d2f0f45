package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Deletes an automation. */
@Serializable
data class AutomationDeletePatch(
    val sessionId: String,
    val taskId: String,
)
