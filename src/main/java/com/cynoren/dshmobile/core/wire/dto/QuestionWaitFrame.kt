/*
 * Serializable frame holding one Long, remainingMs, which has no default, so decoding requires it.
 */
package com.cynoren.dshmobile.core.wire.dto

@kotlinx.serialization.Serializable
data class QuestionWaitFrame(
    val remainingMs: Long,
)
