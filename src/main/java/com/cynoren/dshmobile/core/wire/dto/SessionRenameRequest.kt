/*
 * Serializable request carrying a session id and a title, both required when decoding.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
public data class SessionRenameRequest(
    val sessionId: String,
    val title: String,
)
