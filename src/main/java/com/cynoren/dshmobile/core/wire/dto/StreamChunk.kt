/*
 * Types the deltas of a streamed assistant message as a sealed class, so each decoded chunk is a
 * text delta, a reasoning delta or, for any other type, an UnknownStreamChunk.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One chunk of a streamed assistant message, told apart by its `type`: a text or reasoning delta. A
 * chunk of another type is kept as an [UnknownStreamChunk].
 */
@Serializable(with = StreamChunkSerializer::class)
sealed class StreamChunk {
    @Serializable
    @SerialName("text")
    data class TextDelta(val text: String) : StreamChunk()

    @Serializable
    @SerialName("reasoning")
    data class ReasoningDelta(val text: String) : StreamChunk()
}
