/*
 * Wire values of a goal's phase; any string outside these fails decoding, since wireJson does not
 * coerce.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The phase of a goal; [UNKNOWN] stands for a missing phase. */
@Serializable
enum class GoalPhase {
    @SerialName("active") ACTIVE,
    @SerialName("paused") PAUSED,
    @SerialName("blocked") BLOCKED,
    @SerialName("complete") COMPLETE,
    /**
     * Sent and received as the literal "unknown".
     */
    @SerialName("unknown") UNKNOWN,
}
