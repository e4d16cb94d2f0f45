package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Prompt sent to a session. `requestId`, `sessionId` and `mode` are
 * required; `content` defaults to empty and `clientTimeZone` to null.
 */
@Serializable
data class SessionPromptRequest(
    val requestId: String,
    val sessionId: String,
    val mode: String,
    val content: List<PromptContentPart> = emptyList(),
    val clientTimeZone: String? = null,
)
