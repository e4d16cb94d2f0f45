package com.cynoren.dshmobile.core.session

import kotlinx.serialization.json.JsonElement

/**
 * A session's conversation as the screen shows it: the folded [nodes], whether a turn is [running],
 * whether older history can be loaded ([hasMore]) and whether the session has had no prompt yet
 * ([blank]). [journal] holds the folded events, [surfaceEvents] the ones the model currently sees,
 * [lastSeq] the newest seq (-1 when none) and [hasGaps] whether seqs are missing between them.
 * [projections] and [queue] are the session's control state, kept alongside.
 */
data class ConversationSnapshot(
    val sessionId: String,
    val nodes: List<ChatNode> = emptyList(),
    val running: Boolean = false,
    val hasMore: Boolean = false,
    val blank: Boolean = true,
    val journal: List<SessionEventEnvelope> = emptyList(),
    val surfaceEvents: List<SessionEventEnvelope> = emptyList(),
    val lastSeq: Long = -1L,
    val hasGaps: Boolean = false,
    val projections: Map<String, JsonElement> = emptyMap(),
    val queue: List<QueueItem> = emptyList(),
)
