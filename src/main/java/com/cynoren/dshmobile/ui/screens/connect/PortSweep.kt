package com.cynoren.dshmobile.ui.screens.connect

import com.cynoren.dshmobile.connection.DiscoveredHost
import kotlinx.coroutines.CompletableDeferred

/**
 * Scans the given ports and completes [hit] with the first trusted host, or with null
 * when the scan finds none.
 */
internal class PortSweep(
    private val model: ConnectViewModel,
    private val ports: List<Int>,
    private val hit: CompletableDeferred<DiscoveredHost?>,
) {
    suspend fun sweep() {
        val results =
            model.discoveryEngine.scan(
                ports,
                onHit = { d -> if (d.trusted) hit.complete(d) },
            )
        // Complete is ignored once completed, so a trusted hit during the scan wins; otherwise
        // this supplies the first trusted result, or null.
        hit.complete(results.firstOrNull { it.trusted })
    }
}
