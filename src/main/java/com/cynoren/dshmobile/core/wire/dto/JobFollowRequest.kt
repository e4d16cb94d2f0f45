/*
 * Serializable request naming a job; sessionId and from default to null when omitted.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class JobFollowRequest(val jobId: String, val sessionId: String? = null, val from: Long? = null)
