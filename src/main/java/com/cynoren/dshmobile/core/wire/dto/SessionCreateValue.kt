package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** The session a create request made. */
@Serializable
data class SessionCreateValue(
    val sessionId: String,
)
