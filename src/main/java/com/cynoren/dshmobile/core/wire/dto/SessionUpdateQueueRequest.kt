/*
 * Serializable request body that asks to apply one QueueAction to one item in one session.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionUpdateQueueRequest(
    val sessionId: String,
    val itemId: String,
    val action: QueueAction,
)
