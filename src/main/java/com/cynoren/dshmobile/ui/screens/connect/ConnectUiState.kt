/*
 * Holds the connect screen's whole state as one immutable value. Its derived properties are
 * recomputed from the stored fields on every read, not cached. visibleHosts and unknownDiscovered
 * filter the remembered and discovered hosts by mode and by authority. attemptingRelay and
 * attemptedBaseUrl look up the attempted authority among remembered hosts, giving false or null
 * when no remembered host matches.
 */
package com.cynoren.dshmobile.ui.screens.connect

import com.cynoren.dshmobile.connection.ConnectFailure
import com.cynoren.dshmobile.connection.ConnectStage
import com.cynoren.dshmobile.connection.DiscoveredHost
import com.cynoren.dshmobile.connection.HostConfig
import com.cynoren.dshmobile.connection.belongsTo
import com.cynoren.dshmobile.termux.HarnessControl

/**
 * The defaults describe a fresh screen: LAN mode, Idle stage, no failure or sign-in error, and
 * loopback on port 3080 with status Unknown.
 */
internal data class ConnectUiState(
    val mode: String = "lan",
    val remembered: List<HostConfig> = emptyList(),
    /** authority -> reachability. */
    val recentStatus: Map<String, HostProbe> = emptyMap(),
    val discovered: List<DiscoveredHost> = emptyList(),
    val scanning: Boolean = false,
    val scanProgress: ScanProgress? = null,
    val stage: ConnectStage = ConnectStage.Idle,
    val failure: ConnectFailure? = null,
    val attempted: String? = null,
    val retrying: Boolean = false,
    val signInOpen: Boolean = false,
    val signingIn: Boolean = false,
    val signInError: SignInError? = null,
    val autoConnectLast: Boolean = true,
    val autoConnectLan: Boolean = false,
    val autoConnectLoopback: Boolean = true,
    val autoConnectRelay: Boolean = false,
    val autoStartLoopbackHarness: Boolean = false,
    val showAdvanced: Boolean = false,
    val loopbackPort: Int = 3080,
    val loopback: LoopbackStatus = LoopbackStatus.Unknown,
    val termuxInstalled: Boolean = false,
    val termuxPermission: Boolean = false,
    val harnessControl: HarnessControl = HarnessControl.Idle,
) {
    /** Remembered hosts filtered to the current mode. */
    val visibleHosts: List<HostConfig> get() = remembered.filter { it.belongsTo(mode) }
    /**
     * True for any stage other than Idle and Connected, so every intermediate stage counts as
     * connecting.
     */
    val connecting: Boolean get() = stage != ConnectStage.Idle && stage != ConnectStage.Connected
    /** Discovered hosts NOT already in the remembered set. */
    val unknownDiscovered: List<DiscoveredHost>
        get() {
            // A set is built once so that each discovered host is checked without rescanning the
            // remembered list.
            val known = remembered.map { it.authority }.toSet()
            // Matching is by exact authority string, so a host whose authority text differs is
            // still shown as unknown.
            return discovered.filter { it.authority !in known }
        }

    /** True when the host we're dialling right now is a relay. */
    val attemptingRelay: Boolean get() = remembered.firstOrNull { it.authority == attempted }?.isRelay == true

    /** Base URL of the host we're dialling. */
    val attemptedBaseUrl: String? get() = remembered.firstOrNull { it.authority == attempted }?.baseUrl
}
