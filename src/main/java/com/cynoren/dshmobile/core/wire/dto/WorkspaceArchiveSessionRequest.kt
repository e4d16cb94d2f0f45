/*
 * Serializable request that names one session, with an optional stopActivity flag defaulting to
 * null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceArchiveSessionRequest(
    val sessionId: String,
    val stopActivity: Boolean? = null,
)
