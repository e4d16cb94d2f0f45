package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A frame from the job follow stream.
 *
 * The `type` field names the frame kind; frames are (de)serialized by [JobFollowFrameSerializer],
 * and a frame of a kind not listed here is represented as [Unknown].
 */
@Serializable(with = JobFollowFrameSerializer::class)
sealed class JobFollowFrame {
    /**
     * Each listed frame defaults this to its own kind name, so a frame built in code needs no type
     * argument. Unknown has no default, because it keeps whatever kind name arrived with its raw
     * JSON.
     */
    abstract val type: String

    /** Opening frame with the job view and the starting offset [from]. */
    @Serializable
    data class Opened(
        override val type: String = "opened",
        val job: JobView,
        val from: Long = 0,
    ) : JobFollowFrame()

    /**
     * Appended output [chunks]; [next] is the offset to continue from and [lossy] marks
     * output that may be incomplete.
     */
    @Serializable
    data class Output(
        override val type: String = "output",
        val chunks: List<JobChunk> = emptyList(),
        val next: Long = 0,
        val lossy: Boolean = false,
    ) : JobFollowFrame()

    /** Status frame carrying the updated [job]. */
    @Serializable
    data class Status(
        override val type: String = "status",
        val job: JobView,
    ) : JobFollowFrame()

    /** Frame of an unrecognised type, kept as raw JSON. */
    data class Unknown(
        override val type: String,
        val raw: JsonElement,
    ) : JobFollowFrame()
}
