/*
 * Models a schedule change message as one of three variants, chosen in JSON by the "operation"
 * field, whose value is the variant's serial name.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("operation")
sealed class ScheduleChangeData {
    @Serializable
    @SerialName("create")
    data class Create(
        val version: Int = 1,
        val schedule: ScheduleRecord,
    ) : ScheduleChangeData()

    /**
     * Dispatch and Delete name a schedule only by id, and an absent acceptedAt decodes to null.
     */
    @Serializable
    @SerialName("dispatch")
    data class Dispatch(
        val version: Int = 1,
        val id: String,
        val acceptedAt: String? = null,
    ) : ScheduleChangeData()

    @Serializable
    @SerialName("delete")
    data class Delete(
        val version: Int = 1,
        val id: String,
    ) : ScheduleChangeData()
}
