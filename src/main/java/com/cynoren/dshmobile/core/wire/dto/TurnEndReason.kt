/*
 * Maps the wire's end-of-turn names, such as max-tokens, to enum constants; the enum's own
 * serializer knows no other names.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why a turn ended. */
@Serializable
enum class TurnEndReason {
    @SerialName("completed") COMPLETED,
    @SerialName("cancelled") CANCELLED,
    @SerialName("aborted") ABORTED,
    @SerialName("max-tokens") MAX_TOKENS,
    @SerialName("error") ERROR,
}
