package com.cynoren.dshmobile.connection

import androidx.datastore.preferences.core.Preferences
import com.cynoren.dshmobile.core.wire.wireJson
import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] for [HostsListFlow]: decodes the stored hosts JSON and emits it sorted by
 *  [LastConnectedDescending]. A missing or undecodable payload yields an empty list. */
internal class HostsListCollector(
    private val downstream: FlowCollector<List<HostConfig>>,
    private val store: HostsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[HostsStore.Keys.HOSTS]
        val hosts = if (raw != null) {
            // Any decode failure yields an empty list instead of ending the flow for downstream
            // collectors.
            try {
                wireJson.decodeFromString(store.hostsSerializer, raw).sortedWith(LastConnectedDescending())
            } catch (t: Throwable) {
                emptyList()
            }
        } else {
            emptyList()
        }
        // Emits once per upstream preferences value, even when the host list itself did not
        // change.
        downstream.emit(hosts)
    }
}
