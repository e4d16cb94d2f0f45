package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Incoming frames of the remote events protocol.
 *
 * The discriminating field is `type`. A type this version does not know is represented as
 * [Unknown] instead of breaking the read.
 */
@Serializable(with = RemoteEventFrameSerializer::class)
sealed class RemoteEventFrame {
    /**
     * Each variant defaults this to its own wire name, so frames built in code need no explicit
     * type; keep every default matching its discriminant value.
     */
    abstract val type: String

    @Serializable
    data class Ready(
        override val type: String = "ready",
        val clientId: String,
        val host: RemoteEventHostInfo,
    ) : RemoteEventFrame()

    @Serializable
    data class Waterfall(
        override val type: String = "waterfall",
        val event: String,
        val eventId: String,
        val agentId: String,
        /**
         * The raw object is kept as a `JsonObject`; the caller decides which fields to extract.
         */
        val request: JsonObject,
    ) : RemoteEventFrame()

    @Serializable
    data class Cancel(
        override val type: String = "cancel",
        val eventId: String,
    ) : RemoteEventFrame()

    /**
     * An emit frame without args decodes to an empty list instead of failing; the other fields
     * have no default and are required.
     */
    @Serializable
    data class Emit(
        override val type: String = "emit",
        val event: String,
        val args: List<JsonElement> = emptyList(),
    ) : RemoteEventFrame()

    /**
     * Fallback when a `type` maps to no known variant; keeps the raw frame.
     */
    data class Unknown(
        override val type: String,
        val raw: JsonElement,
    ) : RemoteEventFrame()
}
