package com.cynoren.dshmobile.ui.screens.connect

import kotlinx.coroutines.flow.first

/** Resolves the Connect screen's initial mode: "loopback" only when Termux is installed
 * and no hosts are remembered, otherwise "lan". */
internal class InitialModeResolver(
    private val model: ConnectViewModel,
) {
    suspend fun resolve(): String =
        when {
            !model.termux.termuxInstalled -> "lan"
            // Suspends until the store emits its first list; any remembered host selects lan.
            model.hostsStore.hosts.first().isEmpty() -> "loopback"
            else -> "lan"
        }
}
