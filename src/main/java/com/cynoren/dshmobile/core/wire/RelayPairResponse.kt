/*
 * Carries a relay pairing reply; a missing fingerprint decodes as null.
 */
package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class RelayPairResponse(
    val deviceId: String,
    val token: String,
    val expiresAt: Long,
    val fingerprint: String? = null,
)
