/*
 * Models a history record whose JSON form is handled by SessionHistoryRecordSerializer. Event and
 * Epoch default kind to their own discriminator, and Unknown carries the raw object instead.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One record of a session's durable history, told apart by its `kind`: an event of the log, or an
 * epoch header naming the call config the events after it ran under. A record of another kind is
 * kept as [Unknown].
 */
@Serializable(with = SessionHistoryRecordSerializer::class)
sealed class SessionHistoryRecord {
    abstract val kind: String

    /**
     * Decoded by its generated serializer from the whole record object, so "kind" is read into
     * kind as well.
     */
    @Serializable
    data class Event(
        override val kind: String = "event",
        val event: SessionWireEvent,
    ) : SessionHistoryRecord()

    @Serializable
    data class Epoch(
        override val kind: String = "epoch",
        val header: EpochHeader,
    ) : SessionHistoryRecord()

    /** Record of an unrecognised kind, kept with its raw JSON. */
    data class Unknown(override val kind: String, val raw: JsonElement) : SessionHistoryRecord()
}
