package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Sealed hierarchy for mobile session follow frames.
 *
 * Decoding and encoding of the hierarchy is delegated to [SessionFollowFrameSerializer].
 */
@Serializable(with = SessionFollowFrameSerializer::class)
sealed class SessionFollowFrame {
    /** Durable history record frame. */
    data class Entry(val record: SessionHistoryRecord) : SessionFollowFrame()

    /** `{ type: "snapshot", header, cursor, records[], hasMore?, projections, assistantStream? }` snapshot frame. */
    @Serializable
    data class Snapshot(
        val type: String = "snapshot",
        val header: JsonElement = JsonObject(emptyMap()),
        val cursor: Int,
        val records: List<SessionHistoryRecord> = emptyList(),
        val hasMore: Boolean = false,
        val projections: JsonObject = JsonObject(emptyMap()),
        val assistantStream: SessionAssistantStreamBaseline? = null,
    ) : SessionFollowFrame()

    /** Assistant stream lifecycle frame. Separate from durable `entry` frames. */
    data class AssistantStream(val frame: SessionAssistantStreamFrame) : SessionFollowFrame()
}
