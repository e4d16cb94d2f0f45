/*
 * Starts one HostProbeTask per host as an async child of the given scope and suspends until all
 * finish. With an empty list it returns at once, and one unreachable host does not cancel the
 * rest.
 */
package com.cynoren.dshmobile.ui.screens.connect

import com.cynoren.dshmobile.connection.HostConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Probes all remembered hosts in parallel, reporting reachability. */
internal class RememberedHostProber(
    private val model: ConnectViewModel,
    private val hosts: List<HostConfig>,
) {
    suspend fun probeAll(scope: CoroutineScope) {
        hosts.map { host ->
            scope.async {
                HostProbeTask(model, host).run()
            }
        }.awaitAll()
    }
}
