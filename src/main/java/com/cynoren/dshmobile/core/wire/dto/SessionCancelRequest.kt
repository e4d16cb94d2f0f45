package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** SessionCancel/request — a request to interrupt the given session. */
@Serializable
public data class SessionCancelRequest(
    val sessionId: String,
)
