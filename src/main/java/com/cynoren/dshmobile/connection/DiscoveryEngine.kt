/*
 * Probes addresses for harnesses and sweeps this phone and its LAN. Each probe builds clients for
 * the address with the given timeouts and asks for the host description. probeOutcome reports the
 * whole result, while probe keeps only the description. scan runs one coroutine per address-port
 * pair with at most 32 probes at a time. When an address answers but is not a harness, scan asks
 * RelayPairing whether a relay is there. sweepAddresses supplies the default address list.
 */
package com.cynoren.dshmobile.connection

import com.cynoren.dshmobile.core.wire.RelayOrigin
import com.cynoren.dshmobile.core.wire.RelayPairing
import com.cynoren.dshmobile.core.wire.dto.HostDescription
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient

/**
 * Finds harnesses: [probe] checks one address, [scan] sweeps this phone and its LAN over a port
 * list. A harness is what answers [HOST_DESCRIBE_METHOD]; during a sweep an address that answers
 * something else is asked whether it is a relay instead.
 */
class DiscoveryEngine @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val clientFactory: HarnessClientFactory,
) {
    /** The description of the harness at [host]:[port], or null when none answered there. */
    suspend fun probe(host: String, port: Int, timeouts: ProbeTimeouts, hostConfig: HostConfig? = null): HostDescription? =
        (probeOutcome(host, port, timeouts, hostConfig) as? ProbeOutcome.Reachable)?.description

    /**
     * What answers at [host]:[port]. With [hostConfig] (a remembered host) its TLS, base path,
     * pinned key and credentials are used; otherwise plain HTTP at the root.
     */
    suspend fun probeOutcome(host: String, port: Int, timeouts: ProbeTimeouts, hostConfig: HostConfig? = null): ProbeOutcome {
        // A remembered host is used as it is; otherwise a HostConfig is made from the address and
        // port, with its id from endpointKey with TLS off.
        val target = hostConfig ?: HostConfig(id = endpointKey(host, port, false), host = host, port = port)
        // The probe timeouts go on a copy of the shared client, and the factory adds any pin or
        // credentials the host config calls for.
        val clients = clientFactory.create(target, clientWith(timeouts))
        return describeHost(clients.api, target)
    }

    /**
     * Sweeps [addresses] (this phone first, then the LAN around it) on every port of [ports];
     * [onHit] gets each harness or relay as it is found, [onProgress] the probes done out of the
     * total. Returns the hits in sweep order.
     */
    suspend fun scan(
        ports: List<Int>,
        onHit: (DiscoveredHost) -> Unit,
        onProgress: (probed: Int, total: Int) -> Unit = { _, _ -> },
        addresses: List<String> = sweepAddresses(),
    ): List<DiscoveredHost> = coroutineScope {
        // Address-major order: addresses [a, b] and ports [1, 2] give (a,1), (a,2), (b,1), (b,2),
        // and awaitAll keeps that order in the result.
        val targets = addresses.flatMap { address -> ports.map { address to it } }
        val permits = Semaphore(SWEEP_PARALLELISM)
        // Atomic because probes finish concurrently; with 6 targets, onProgress sees 1 to 6 out of
        // 6, in completion order.
        val probed = AtomicInteger()
        targets.map { (address, port) ->
            async {
                permits.withPermit {
                    val found = discover(address, port)
                    onProgress(probed.incrementAndGet(), targets.size)
                    // onHit fires as each probe finishes, so hits arrive in completion order
                    // rather than sweep order.
                    found?.also(onHit)
                }
            }
        }.awaitAll().filterNotNull()
    }

    private suspend fun discover(address: String, port: Int): DiscoveredHost? {
        // Only a Reachable or NotAHarness outcome can produce a hit; any other outcome drops the
        // address.
        when (val outcome = probeOutcome(address, port, ProbeTimeouts.Sweep)) {
            is ProbeOutcome.Reachable -> return DiscoveredHost(
                host = address,
                port = port,
                description = outcome.description,
                useTls = false,
                basePath = "",
                fingerprint = null,
                relayBased = false,
                relayHostRefused = false,
            )
            // Something answered over HTTP, but not the harness RPC: perhaps a relay.
            ProbeOutcome.NotAHarness -> {
                // Every located origin becomes a relay entry with no pinned fingerprint, including
                // redirected and untrusted ones; only None drops the address.
                val origin = when (val located = RelayPairing.locate(harnessBaseUrl(address, port, false), clientWith(ProbeTimeouts.Sweep))) {
                    is RelayOrigin.Here -> located.origin
                    is RelayOrigin.Redirected -> located.origin
                    is RelayOrigin.Untrusted -> located.origin
                    RelayOrigin.None -> return null
                }
                return RelayProbe(origin, fingerprint = null).discoveredHost(address, port)
            }
            else -> return null
        }
    }

    /**
     * newBuilder keeps the shared client's connection pool and settings and changes only the two
     * timeouts.
     */
    private fun clientWith(timeouts: ProbeTimeouts): OkHttpClient = okHttpClient.newBuilder()
        .connectTimeout(timeouts.connectMs, TimeUnit.MILLISECONDS)
        .readTimeout(timeouts.readMs, TimeUnit.MILLISECONDS)
        .build()

    private companion object {
        const val SWEEP_PARALLELISM = 32
    }
}

/**
 * The addresses a sweep covers: this phone (loopback), then every other address of the /24
 * networks of its up, non-loopback IPv4 interfaces.
 */
internal fun sweepAddresses(): List<String> {
    // If the interfaces cannot be listed, the sweep covers loopback alone.
    val own = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
    }.getOrDefault(emptyList())
    // Each own address adds hosts 1 to 254 of its /24, minus itself: 253 addresses per own
    // address.
    val lan = own.flatMap { address ->
        val bytes = address.address
        // Kotlin bytes are signed, so an octet of 192 reads as -64; masking with 0xFF gives 192
        // back.
        val prefix = "${bytes[0].toInt() and 0xFF}.${bytes[1].toInt() and 0xFF}.${bytes[2].toInt() and 0xFF}"
        (1..254).map { "$prefix.$it" }.filter { it != address.hostAddress }
    }
    // Loopback comes first, and distinct drops repeats when two own addresses share a /24.
    return (listOf("127.0.0.1") + lan).distinct()
}
