package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable

/**
 * The relay pairing tokens carried in a pairing link.
 *
 * [fingerprint] null means the desktop is serving the relay over plaintext.
 */
@Serializable
data class RelayPairingPayload(
    val v: Int,
    val kind: String,
    val url: String,
    val plainUrl: String? = null,
    val fingerprint: String? = null,
    val code: String,
    val expiresAt: Long,
) {
    /** Whether the pairing code is still live at [now]. */
    fun isLive(now: Long): Boolean = now < expiresAt

    /**
     * Depends only on fingerprint being null; whether url or plainUrl is set does not change it.
     */
    val isPlaintext: Boolean get() = fingerprint == null
}
