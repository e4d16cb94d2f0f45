package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** A kind of work still running in a session ("turn", "job", "schedule", "subagent"), with its items. */
@Serializable
data class SessionActivity(
    val kind: String,
    val items: List<SessionActivityItem> = emptyList(),
)
