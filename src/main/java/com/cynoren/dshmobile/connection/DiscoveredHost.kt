/*
 * Holds what a sweep or probe hit needs in order to be reached: address, TLS, base path and key,
 * plus the relay flags. authority and baseUrl are worked out from these each time they are read,
 * and trusted is false for every relay-based entry.
 */
package com.cynoren.dshmobile.connection

import com.cynoren.dshmobile.core.wire.dto.HostDescription

/**
 * A harness or relay found by a probe or a sweep. A relay-based entry ([relayBased]) is paired
 * with before use; [relayHostRefused] latches the relay's host having refused this device.
 */
data class DiscoveredHost(
    val host: String,
    val port: Int,
    val description: HostDescription?,
    val useTls: Boolean,
    val basePath: String,
    val fingerprint: String?,
    val relayBased: Boolean,
    val relayHostRefused: Boolean,
) {
    val isRelay: Boolean get() = relayBased
    /** A harness that answered with its description, usable without pairing. */
    val trusted: Boolean get() = !relayBased && description != null
    val authority: String get() = urlAuthority(host, port)
    val baseUrl: String get() = harnessBaseUrl(host, port, useTls, basePath)
}
