package com.cynoren.dshmobile.connection

/** A relay identity: device id, TLS flag, optional pin fingerprint and token expiry. */
data class RelayIdentity(
    val deviceId: String,
    val useTls: Boolean,
    val fingerprint: String?,
    val tokenExpiresAt: Long,
)
