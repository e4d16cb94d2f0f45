package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Result of a session fork: `{ sessionId }`. */
@Serializable
data class SessionForkValue(
    val sessionId: String,
)
