/*
 * A remembered harness as stored in preferences. Its scheme, base path, authority and base URL are
 * computed on every read, and belongsTo decides which connect mode lists it. A relay's useTls
 * overrides the tls field, and the base URL is built from whichever one applies.
 */
package com.cynoren.dshmobile.connection

import com.cynoren.dshmobile.core.wire.dto.HostDescription
import kotlinx.serialization.Serializable

/**
 * A remembered harness, stored as one entry of the JSON list under [HostsStore.Keys.HOSTS].
 * [id] is the endpoint key of the address it was remembered under, so remembering the same
 * address again updates this entry instead of adding a second one.
 */
@Serializable
data class HostConfig(
    val id: String,
    val host: String,
    val port: Int,
    val displayName: String = host,
    val tls: Boolean = false,
    /** Set for a host reached through a relay; its TLS flag then decides the scheme. */
    val relay: RelayIdentity? = null,
    /** Path prefix under which the harness (or the relay) serves, "" for the root. */
    val relayBasePath: String = "",
    /** Epoch millis of the last successful connection; null until the first one. */
    val lastConnectedAt: Long? = null,
    /** The description the harness gave on its last probe or connect. */
    val description: HostDescription? = null,
) {
    val isRelay: Boolean get() = relay != null
    /**
     * For example, tls false with a relay whose useTls is true gives an https base URL.
     */
    val useTls: Boolean get() = relay?.useTls ?: tls
    val basePath: String get() = relayBasePath
    val authority: String get() = urlAuthority(host, port)
    val baseUrl: String get() = harnessBaseUrl(host, port, useTls, basePath)
    /** True for an address on the phone itself (the Termux harness). */
    val isLoopback: Boolean get() = isLoopbackHost(host)
}

/**
 * Whether [this] host is shown under connect mode [mode]: "relay", "loopback" or "lan". The LAN
 * mode lists this phone's harnesses too, as its sweep finds them there.
 */
fun HostConfig.belongsTo(mode: String): Boolean = when (mode) {
    "relay" -> isRelay
    "loopback" -> !isRelay && isLoopback
    else -> !isRelay
}

/**
 * Only "localhost" in any case, an address starting "127." and exactly "::1" count. A bracketed
 * "[::1]" or a spelled-out IPv6 loopback does not.
 */
internal fun isLoopbackHost(host: String): Boolean =
    host.equals("localhost", ignoreCase = true) || host.startsWith("127.") || host == "::1"
