/*
 * Serializable request naming a session address, with optional message cap and assistant-stream
 * flag.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Both optional fields default to null, so callers can construct it with only the address.
 */
@Serializable
data class SessionFollowRequest(
    @Serializable(with = SessionAddressSerializer::class)
    val address: SessionAddress,
    val maxMessages: Int? = null,
    val assistantStream: Boolean? = null,
)
