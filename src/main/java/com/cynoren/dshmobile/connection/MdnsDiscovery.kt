/*
 * Discovers harnesses on the local network over DNS-SD and emits each one it can resolve to an
 * address as a DiscoveredHost. discover registers an NSD discovery listener that queues found
 * services into a channel. A coroutine inside the flow drains that channel, resolves the services
 * one after another and sends each result downstream. When the collector stops or is cancelled,
 * awaitClose stops discovery and releases the multicast lock.
 */
package com.cynoren.dshmobile.connection

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** The DNS-SD service type harnesses announce on the LAN. */
const val HARNESS_SERVICE_TYPE = "_dsh._tcp."

/**
 * Finds harnesses that announce themselves over mDNS, through Android's NSD. Each resolved
 * service becomes an untrusted [DiscoveredHost] (no description yet: probe it before use).
 * Holds a Wi-Fi multicast lock while collecting.
 */
class MdnsDiscovery @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun discover(): Flow<DiscoveredHost> = callbackFlow {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // The multicast lock lets the Wi-Fi interface receive mDNS replies. Because it is not
        // reference counted, one release frees it. If the Wi-Fi service is missing, lock is null
        // and discovery runs without a lock.
        val lock = context.applicationContext.getSystemService(WifiManager::class.java)
            ?.createMulticastLock("dsh-mdns")
            ?.apply { setReferenceCounted(false); acquire() }
        // Older NSD resolves one service at a time, so found services queue up here.
        val found = Channel<NsdServiceInfo>(Channel.UNLIMITED)
        val listener = object : NsdManager.DiscoveryListener {
            // trySend on an unlimited channel does not suspend, so the NSD callback never blocks.
            override fun onServiceFound(info: NsdServiceInfo) { found.trySend(info) }
            // Lost services are ignored; hosts already emitted stay with the collector.
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // A failed start closes the flow with this exception, so the collector receives it
                // as an error.
                close(IllegalStateException("mDNS discovery failed to start ($errorCode)"))
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        nsd.discoverServices(HARNESS_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        launch {
            // Each service is resolved before the next is taken, so one slow resolve delays the
            // rest.
            for (info in found) {
                // Failed resolves and services without a host address are skipped silently.
                val resolved = resolve(nsd, info) ?: continue
                val address = resolved.host?.hostAddress ?: continue
                // Every result is reported as plain http at the root path, with no fingerprint,
                // whatever the service announces.
                send(
                    DiscoveredHost(
                        host = address,
                        port = resolved.port,
                        description = null,
                        useTls = false,
                        basePath = "",
                        fingerprint = null,
                        relayBased = false,
                        relayHostRefused = false,
                    ),
                )
            }
        }
        awaitClose {
            // Wrapped in runCatching because stopping can throw when the listener is not
            // registered, for example after onStartDiscoveryFailed.
            runCatching { nsd.stopServiceDiscovery(listener) }
            lock?.release()
        }
    }

    /**
     * A failed resolve resumes with null instead of throwing, so the draining loop just moves on
     * to the next service.
     */
    @Suppress("DEPRECATION")
    private suspend fun resolve(nsd: NsdManager, info: NsdServiceInfo): NsdServiceInfo? =
        suspendCancellableCoroutine { cont ->
            nsd.resolveService(
                info,
                object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) { cont.resume(resolved) }
                    override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) { cont.resume(null) }
                },
            )
        }
}
