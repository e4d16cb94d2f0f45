/*
 * Serializable trust level for an agent preset, with lowercase wire names.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AgentPresetTrust {
    /**
     * This has no SerialName, so it uses its constant name "UNKNOWN" on the wire.
     */
    UNKNOWN,
    @SerialName("system") SYSTEM,
    @SerialName("user") USER,
}
