package com.cynoren.dshmobile.connection

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A relay base URL ([origin]) with its optional pin [fingerprint] and a [hostRefused] latch for the
 * host having refused this device.
 */
data class RelayProbe(val origin: String, val fingerprint: String?, val hostRefused: Boolean = false) {
    // Parsed once at construction; when [origin] doesn't parse, the accessors below fall back to
    // non-relay defaults.
    private val parsed: HttpUrl? = origin.toHttpUrlOrNull()
    /**
     * Only an exact "https" scheme counts as TLS, so an origin that doesn't parse yields false.
     */
    val useTls: Boolean get() = parsed?.scheme == "https"
    val host: String? get() = parsed?.host
    /**
     * HttpUrl fills in the scheme's default port, so this is null only when [origin] doesn't
     * parse; an https origin without a port gives 443.
     */
    val port: Int? get() = parsed?.port
    /** The path portion of [origin] with trailing slashes trimmed; empty when [origin] doesn't parse. */
    val basePath: String get() = parsed?.encodedPath?.trimEnd('/').orEmpty()

    /**
     * A relay-based [DiscoveredHost] for this origin, falling back to the given host and port where
     * [origin] doesn't parse.
     */
    internal fun discoveredHost(fallbackHost: String, fallbackPort: Int): DiscoveredHost = DiscoveredHost(
        host = host ?: fallbackHost,
        port = port ?: fallbackPort,
        description = null,
        useTls = useTls,
        basePath = basePath,
        fingerprint = fingerprint,
        relayBased = true,
        relayHostRefused = hostRefused,
    )
}
