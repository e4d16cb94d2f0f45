package com.cynoren.dshmobile.data

/**
 * A session list row. Pure data (no Android types).
 */
public data class SessionRow(
    public val sessionId: String,
    public val title: String?,
    public val running: Boolean,
    public val blank: Boolean,
    public val parentSessionId: String?,
    public val origin: String?,
    public val cwd: String?,
    public val agentPreset: String?,
    public val updatedAt: Long,
    public val pendingInteraction: String?,
    public val formatStatus: String? = null,
)
