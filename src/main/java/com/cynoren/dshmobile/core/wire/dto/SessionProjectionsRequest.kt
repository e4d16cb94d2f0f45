package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Payload of the request for a session's projections. */
@Serializable
data class SessionProjectionsRequest(
    val sessionId: String,
)
