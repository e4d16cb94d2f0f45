package com.cynoren.dshmobile.ui.screens.connect

import androidx.lifecycle.viewModelScope
import com.cynoren.dshmobile.connection.HostConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Mirrors the remembered host list into the Connect screen state; a host that joins it later is probed. */
internal class HostListCollector(
    private val model: ConnectViewModel,
) : FlowCollector<List<HostConfig>> {
    /** The ids of the list last seen; null before the first, whose hosts [RememberedHostProber] probes. */
    private var known: Set<String>? = null

    override suspend fun emit(value: List<HostConfig>) {
        // Each emission replaces the whole list, so removals and reordering appear directly.
        model._state.update { it.copy(remembered = value) }
        known?.let { seen -> value.filter { it.id !in seen }.forEach { model.viewModelScope.launch { HostProbeTask(model, it).run() } } }
        known = value.mapTo(HashSet()) { it.id }
    }
}
