package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * One session of the session list. [pendingInteraction] names what the session waits for from the
 * user, if anything; [updatedAt] is in epoch milliseconds.
 */
@Serializable
data class SessionSummary(
    val sessionId: String,
    val title: String? = null,
    val running: Boolean = false,
    val parentSessionId: String? = null,
    val origin: String? = null,
    val cwd: String? = null,
    val agentPreset: String? = null,
    val updatedAt: Long = 0L,
    val pendingInteraction: String? = null,
    val formatStatus: String? = null,
    val metadata: SessionListMetadataView = SessionListMetadataView(),
)
