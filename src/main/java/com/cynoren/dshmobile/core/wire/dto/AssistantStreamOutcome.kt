package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Outcome of an assistant stream, told apart by its "kind" field. Kinds the
 * client does not recognize are kept as [Unknown] together with the raw JSON.
 */
@Serializable(with = AssistantStreamOutcomeSerializer::class)
sealed class AssistantStreamOutcome {
    /**
     * Sent as an ordinary field in the payload, so Unknown can keep whatever kind it received.
     */
    abstract val kind: String

    @Serializable
    data class Committed(
        override val kind: String = "committed", // server wire-field, not a Kotlin discriminator
        val eventType: String,
        val seq: Int,
    ) : AssistantStreamOutcome()

    @Serializable
    data class Abandoned(
        override val kind: String = "abandoned", // server wire-field, not a Kotlin discriminator
    ) : AssistantStreamOutcome()

    /**
     * Only the custom serializer builds this; raw is written back unchanged.
     */
    data class Unknown(
        override val kind: String,
        val raw: JsonElement,
    ) : AssistantStreamOutcome()
}
