/*
 * Models the frames of a streamed assistant reply in a session as a sealed hierarchy: a start
 * frame, content chunks, and an end frame carrying the outcome, plus a fallback for frames of
 * other types. Every frame carries type, attemptId and revision.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Both encoding and decoding go through SessionAssistantStreamFrameSerializer, which picks the
 * subclass. Unknown has no generated serializer of its own.
 */
@Serializable(with = SessionAssistantStreamFrameSerializer::class)
public sealed class SessionAssistantStreamFrame {
    /**
     * Start, Chunk and End each default this to their own tag, while Unknown takes it from its
     * constructor.
     */
    public abstract val type: String
    public abstract val attemptId: String
    public abstract val revision: Int

    @Serializable
    public data class Start(
        override val type: String = "start",
        override val attemptId: String,
        override val revision: Int,
        public val startedAfterSeq: Int,
        public val turn: Int,
        public val step: Int,
    ) : SessionAssistantStreamFrame()

    @Serializable
    public data class Chunk(
        override val type: String = "chunk",
        override val attemptId: String,
        override val revision: Int,
        public val index: Int,
        public val time: Long,
        public val chunk: JsonElement,
    ) : SessionAssistantStreamFrame()

    /**
     * The outcome field is handled by AssistantStreamOutcomeSerializer instead of a generated
     * serializer.
     */
    @Serializable
    public data class End(
        override val type: String = "end",
        override val attemptId: String,
        override val revision: Int,
        public val index: Int,
        @Serializable(with = AssistantStreamOutcomeSerializer::class)
        public val outcome: AssistantStreamOutcome,
    ) : SessionAssistantStreamFrame()

    /** Frame of an unrecognized type, kept with its raw JSON. */
    public data class Unknown(
        override val type: String,
        override val attemptId: String,
        override val revision: Int,
        public val raw: JsonElement,
    ) : SessionAssistantStreamFrame()
}
