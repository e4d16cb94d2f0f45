package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Session-control baseline: queued inbox items, job views and projections,
 * each keyed by string.
 *
 * `projections` values are kept as raw [JsonObject].
 */
@Serializable
public data class SessionControlBaseline(
    public val queues: Map<String, List<QueuedInboxItem>> = emptyMap(),
    public val jobs: Map<String, List<JobView>> = emptyMap(),
    public val projections: Map<String, JsonObject> = emptyMap(),
)
