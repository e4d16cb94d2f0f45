/*
 * Models three remote event outcomes, each tagged by a kind string, and has the sealed type
 * encoded through RemoteEventOutcomeSerializer instead of the generated serializer.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable(with = RemoteEventOutcomeSerializer::class)
sealed class RemoteEventOutcome {
    /**
     * Each subclass defaults this to its own tag, but a caller can pass any string.
     */
    abstract val kind: String

    @Serializable
    data class Result(
        override val kind: String = "result",
        val value: JsonElement? = null,
    ) : RemoteEventOutcome()

    @Serializable
    data class Next(
        override val kind: String = "next",
    ) : RemoteEventOutcome()

    @Serializable
    data class Rejected(
        override val kind: String = "rejected",
        val error: RemoteEventRejection,
    ) : RemoteEventOutcome()
}
