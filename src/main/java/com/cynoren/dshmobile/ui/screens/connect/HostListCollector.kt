package com.cynoren.dshmobile.ui.screens.connect

import com.cynoren.dshmobile.connection.HostConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors the remembered host list into the Connect screen state. */
internal class HostListCollector(
    private val model: ConnectViewModel,
) : FlowCollector<List<HostConfig>> {
    override suspend fun emit(value: List<HostConfig>) {
        // Each emission replaces the whole list, so removals and reordering appear directly.
        model._state.update { it.copy(remembered = value) }
    }
}
