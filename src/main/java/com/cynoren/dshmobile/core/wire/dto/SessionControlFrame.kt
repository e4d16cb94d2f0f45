/*
 * Models a session's control frames as a sealed hierarchy in which each variant carries a type
 * string that defaults to its own name. The whole hierarchy is encoded and decoded through
 * SessionControlFrameSerializer, not through generated polymorphic code.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable(with = SessionControlFrameSerializer::class)
sealed class SessionControlFrame {
    /**
     * Every variant overrides this. Only Unknown has no default, so it keeps whatever type string
     * it was built with.
     */
    abstract val type: String

    @Serializable
    data class Baseline(
        override val type: String = "baseline",
        val value: SessionControlBaseline,
    ) : SessionControlFrame()

    @Serializable
    data class Queue(
        override val type: String = "queue",
        val sessionId: String,
        val items: List<QueuedInboxItem> = emptyList(),
    ) : SessionControlFrame()

    @Serializable
    data class Projection(
        override val type: String = "projection",
        val sessionId: String,
        val key: String,
        val value: JsonElement,
        val seq: Int,
    ) : SessionControlFrame()

    /** Background-job state of a session as a list of [JobView]s. */
    @Serializable
    data class Jobs(
        override val type: String = "jobs",
        val sessionId: String,
        val jobs: List<JobView> = emptyList(),
    ) : SessionControlFrame()

    /** Frame of an unrecognised type, kept with its raw JSON. */
    data class Unknown(override val type: String, val raw: JsonElement) : SessionControlFrame()
}
