/*
 * Serializable payload of run id, sequence number, label and child id; phase may be omitted and
 * then decodes as null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ToolWorkflowAgentStartData(
    val runId: String,
    val seq: Int,
    val label: String,
    val phase: String? = null,
    val childId: String,
)
