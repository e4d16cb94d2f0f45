/*
 * Serializable request with a single query string, which must be present when decoding because it
 * has no default.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionSearchRequest(val query: String)
