/*
 * Models a relay health reply as a service name plus an ok flag.
 */
package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable

/**
 * Absent JSON fields decode to an empty service and false for ok.
 */
@Serializable
data class RelayHealth(
    val service: String = "",
    val ok: Boolean = false,
)
