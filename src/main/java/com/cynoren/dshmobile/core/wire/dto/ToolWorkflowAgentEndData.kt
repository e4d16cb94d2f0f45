/*
 * Serializable payload of run id, sequence number and outcome string; decoding needs all three
 * fields.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ToolWorkflowAgentEndData(
    val runId: String,
    val seq: Int,
    val outcome: String,
)
