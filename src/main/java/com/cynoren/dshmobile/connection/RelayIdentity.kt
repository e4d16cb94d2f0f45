package com.cynoren.dshmobile.connection

import kotlinx.serialization.Serializable

/** A relay identity: device id, TLS flag, optional pin fingerprint and token expiry. */
@Serializable
data class RelayIdentity(
    val deviceId: String,
    val useTls: Boolean,
    val fingerprint: String?,
    val tokenExpiresAt: Long,
)
