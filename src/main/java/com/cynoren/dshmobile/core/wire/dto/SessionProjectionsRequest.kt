package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Payload de la petición de proyecciones de una sesión. */
@Serializable
data class SessionProjectionsRequest(
    val sessionId: String,
)
