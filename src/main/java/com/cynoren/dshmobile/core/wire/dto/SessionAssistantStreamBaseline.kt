package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * The assistant stream state a follow snapshot starts from: the stream [revision], which grows with
 * every stream frame, and the attempt being streamed, if any.
 */
@Serializable
data class SessionAssistantStreamBaseline(
    val revision: Int,
    val attempt: SessionAssistantStreamAttempt? = null,
)
