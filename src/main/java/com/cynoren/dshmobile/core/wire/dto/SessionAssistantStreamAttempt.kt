/*
 * Serializable record of one assistant stream attempt: its counters plus raw JSON stream items.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Input lacking stream decodes to an empty array.
 */
@Serializable
data class SessionAssistantStreamAttempt(
    val attemptId: String,
    val startedAfterSeq: Int,
    val turn: Int,
    val step: Int,
    val nextIndex: Int,
    val stream: JsonArray = JsonArray(emptyList())
)
