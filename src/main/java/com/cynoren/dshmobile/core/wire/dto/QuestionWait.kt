/*
 * Serializable payload pairing a call id with a timed flag, which decodes as false when missing.
 */
package com.cynoren.dshmobile.core.wire.dto

@kotlinx.serialization.Serializable
data class QuestionWait(
    val callId: String,
    val timed: Boolean = false,
)
