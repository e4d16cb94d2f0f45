/*
 * Pairs a session id with a job id as a kotlinx-serializable kill request.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class JobKillRequest(
    val sessionId: String,
    val jobId: String,
)
