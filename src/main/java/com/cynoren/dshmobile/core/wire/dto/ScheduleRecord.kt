/*
 * Three serializable variants share one polymorphic base, so decoding as ScheduleRecord returns
 * After, At or Every depending on the discriminator value.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** Wire shape of a scheduled prompt, told apart by the `kind` field. */
@Serializable
@JsonClassDiscriminator("kind")
sealed class ScheduleRecord {

    /**
     * Encoded with kind "after"; afterSeconds is a plain Int with no range check here, stored
     * alongside scheduledAt.
     */
    @Serializable
    @SerialName("after")
    data class After(
        val id: String,
        val prompt: String,
        val afterSeconds: Int,
        val scheduledAt: String,
    ) : ScheduleRecord()

    /**
     * Kind "at" carries only the scheduledAt string, with no seconds field.
     */
    @Serializable
    @SerialName("at")
    data class At(
        val id: String,
        val prompt: String,
        val scheduledAt: String,
    ) : ScheduleRecord()

    /**
     * Kind "every"; as with After, everySeconds is an unchecked Int.
     */
    @Serializable
    @SerialName("every")
    data class Every(
        val id: String,
        val prompt: String,
        val everySeconds: Int,
        val scheduledAt: String,
    ) : ScheduleRecord()
}
