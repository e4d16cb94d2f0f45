package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Creates a session, in [workspaceId] when given, else in the host's default place. */
@Serializable
data class SessionCreateRequest(
    val workspaceId: String? = null,
)
