/*
 * Wire values of a job's state; a string outside these fails decoding, since wireJson does not
 * coerce.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The state of a background job; [UNKNOWN] stands for a missing status. */
@Serializable
enum class JobStatus {
    @SerialName("running") RUNNING,
    @SerialName("stopping") STOPPING,
    @SerialName("completed") COMPLETED,
    @SerialName("failed") FAILED,
    @SerialName("killed") KILLED,
    /**
     * Sent and received as the literal "unknown".
     */
    @SerialName("unknown") UNKNOWN,
}
