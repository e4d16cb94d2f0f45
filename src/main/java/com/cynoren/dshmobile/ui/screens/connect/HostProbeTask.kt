/*
 * Runs one discovery probe for a remembered host and records the outcome under its authority in
 * the shared recentStatus. A successful description is also cached in the hosts store. Both
 * RememberedHostProber and HostListCollector launch it.
 */
package com.cynoren.dshmobile.ui.screens.connect

import com.cynoren.dshmobile.connection.HostConfig
import com.cynoren.dshmobile.connection.ProbeTimeouts
import kotlinx.coroutines.flow.update

/** Probes one remembered host for reachability. */
internal class HostProbeTask(
    private val model: ConnectViewModel,
    private val config: HostConfig,
) {
    suspend fun run() {
        // An exception thrown by probe becomes null, which is recorded as Unreachable.
        val description =
            runCatching {
                model.discoveryEngine.probe(
                    config.host,
                    config.port,
                    ProbeTimeouts.Manual,
                    hostConfig = config,
                )
            }.getOrNull()
        // The status is written before caching, so a failing cacheDescription cannot lose it.
        model._state.update { s ->
            s.copy(
                recentStatus =
                    s.recentStatus +
                        (
                            config.authority to
                                if (description != null) {
                                    HostProbe.Reachable(
                                        description,
                                    )
                                } else {
                                    HostProbe.Unreachable
                                }
                            ),
            )
        }
        // Only a reachable host yields a description to cache.
        if (description != null) model.hostsStore.cacheDescription(config.id, description)
    }
}
