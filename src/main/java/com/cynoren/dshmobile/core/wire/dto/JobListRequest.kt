/*
 * Wraps a single session id in a kotlinx-serializable request body.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class JobListRequest(val sessionId: String)
