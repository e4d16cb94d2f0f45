/*
 * Serializable payload pairing a run id with its name; both fields are required.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ToolWorkflowRunStartData(
    val runId: String,
    val name: String,
)
