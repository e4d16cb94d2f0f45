/*
 * Turns a flow of stored preferences into a flow of sorted host lists by wrapping each collector
 * in a HostsListCollector.
 */
package com.cynoren.dshmobile.connection

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [Flow] for [HostsStore.hosts]: maps the preferences flow through [HostsListCollector]. */
internal class HostsListFlow(
    private val upstream: Flow<Preferences>,
    private val store: HostsStore,
) : Flow<List<HostConfig>> {
    override suspend fun collect(collector: FlowCollector<List<HostConfig>>) {
        // Each call starts its own upstream collection, so separate collectors share no state.
        upstream.collect(HostsListCollector(collector, store))
    }
}
