/*
 * Holds the Connect screen's state in one StateFlow that every action changes by copying, while
 * collectors started in init fold in the settings, the remembered hosts, the connection's state
 * and the Termux harness control. Every connection ends in dial, which clears localStage and the
 * failure, records the attempted authority and hands the host to ConnectionManager.
 * rememberAndConnect first stores the host, its port and any description, while fail records a
 * local Idle stage with a failure instead. Three tracked jobs let a new connect, scan or loopback
 * watch cancel the one before. At start the connect mode is resolved once if it is unset, then
 * autoConnect may start the harness and dial one host chosen by the settings.
 */
package com.cynoren.dshmobile.ui.screens.connect

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoren.dshmobile.connection.ConnectFailure
import com.cynoren.dshmobile.connection.ConnectStage
import com.cynoren.dshmobile.connection.ConnectionManager
import com.cynoren.dshmobile.connection.DiscoveredHost
import com.cynoren.dshmobile.connection.DiscoveryEngine
import com.cynoren.dshmobile.connection.HarnessSessionStore
import com.cynoren.dshmobile.connection.HostConfig
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.connection.MdnsDiscovery
import com.cynoren.dshmobile.connection.ProbeTimeouts
import com.cynoren.dshmobile.connection.parseHostInput
import com.cynoren.dshmobile.connection.urlAuthority
import com.cynoren.dshmobile.core.wire.SessionExchange
import com.cynoren.dshmobile.core.wire.dto.HostDescription
import com.cynoren.dshmobile.termux.HarnessControl
import com.cynoren.dshmobile.termux.StartSignIn
import com.cynoren.dshmobile.termux.TermuxHarnessController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Connect screen: remembered hosts with their reachability, the network scan (port sweep and
 * mDNS), manual entry, and the harness on this phone. Connecting is [ConnectionManager]'s; its
 * state is folded in by [ConnectionStateCollector]. At start the last host is dialled again when
 * the settings ask for it.
 */
@HiltViewModel
class ConnectViewModel @Inject constructor(
    private val connectionManager: ConnectionManager,
    internal val discoveryEngine: DiscoveryEngine,
    private val mdnsDiscovery: MdnsDiscovery,
    internal val hostsStore: HostsStore,
    private val harnessSessions: HarnessSessionStore,
    internal val termux: TermuxHarnessController,
) : ViewModel() {
    /**
     * Seeded from the Termux controller so the first frame shows the harness card correctly before
     * any collector has run.
     */
    internal val _state = MutableStateFlow(
        ConnectUiState(
            harnessControl = termux.control.value,
            termuxInstalled = termux.termuxInstalled,
            termuxPermission = termux.hasPermission(),
        ),
    )
    internal val state: StateFlow<ConnectUiState> = _state.asStateFlow()

    /** A stage decided here rather than by the connection (a refused input); see [ConnectionStateCollector]. */
    @Volatile
    internal var localStage: ConnectStage? = null

    /** Asks the screen to request Termux's RUN_COMMAND permission. */
    internal val permissionRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private var connectJob: Job? = null
    private var scanJob: Job? = null
    private var watchJob: Job? = null

    /** The user denied the permission and asked not to be asked again. */
    private var permissionBlocked = false

    init {
        viewModelScope.launch {
            // Runs before the settings are collected, so the first settings seen already carry a
            // mode.
            hostsStore.setConnectModeIfUnset(InitialModeResolver(this@ConnectViewModel).resolve())
            hostsStore.settings.collect { s ->
                val modeChanged = s.connectMode != _state.value.mode
                _state.update {
                    it.copy(
                        mode = s.connectMode,
                        autoConnectLast = s.autoConnectLast,
                        autoConnectLan = s.autoConnectLan,
                        autoConnectLoopback = s.autoConnectLoopback,
                        autoConnectRelay = s.autoConnectRelay,
                        autoStartLoopbackHarness = s.autoStartLoopbackHarness,
                    )
                }
                // Entering loopback starts the periodic harness probe, and switching to any other
                // mode stops it.
                if (modeChanged) if (s.connectMode == "loopback") checkHarness() else stopLoopbackWatch()
            }
        }
        viewModelScope.launch { hostsStore.hosts.collect(HostListCollector(this@ConnectViewModel)) }
        viewModelScope.launch { connectionManager.state.collect(ConnectionStateCollector(this@ConnectViewModel)) }
        viewModelScope.launch { termux.control.collect(HarnessControlCollector(this@ConnectViewModel)) }
        // Takes one snapshot of the host list, apart from the collector, so auto-connect and
        // probing work on the same list.
        viewModelScope.launch {
            val hosts = hostsStore.hosts.first()
            // The harness on this phone keeps the port it was last reached on.
            hosts.firstOrNull { it.isLoopback }?.let { h -> _state.update { it.copy(loopbackPort = h.port) } }
            autoConnect(hosts)
            // Probing starts only after autoConnect returns, which can wait on a LAN sweep first.
            RememberedHostProber(this@ConnectViewModel, hosts).probeAll(this)
        }
    }

    private suspend fun autoConnect(hosts: List<HostConfig>) {
        val settings = hostsStore.settings.first()
        // The harness start does not depend on whether a host gets dialled below.
        if (settings.autoStartLoopbackHarness && termux.termuxInstalled) startHarness()
        // An existing connection is kept, and nothing is dialled over it.
        if (connectionManager.state.value.host != null) return
        val last = hosts.firstOrNull { it.lastConnectedAt != null }
        // Only one branch runs, and dialling the last-used host takes precedence over any mode's
        // own auto-connect.
        if (settings.autoConnectLast && last != null) {
            connectTo(last)
        } else if (settings.autoConnectLan && settings.connectMode == "lan") {
            val hit = CompletableDeferred<DiscoveredHost?>()
            // The sweep runs in viewModelScope, not in this coroutine, and reports its result
            // through hit; it is cancelled as soon as an answer arrives so no more probes go out.
            val sweep = viewModelScope.launch { PortSweep(this@ConnectViewModel, scanPorts(), hit).sweep() }
            val found = hit.await()
            sweep.cancel()
            // The connection state is checked again because the user may have connected while the
            // sweep ran.
            if (found != null && connectionManager.state.value.host == null) connectDiscovered(found)
        } else if (settings.autoConnectLoopback && settings.connectMode == "loopback") {
            hosts.firstOrNull { it.isLoopback }?.let(::connectTo)
        } else if (settings.autoConnectRelay && settings.connectMode == "relay") {
            hosts.firstOrNull { it.isRelay }?.let(::connectTo)
        }
    }

    fun setMode(mode: String) {
        viewModelScope.launch { hostsStore.setSetting { it.copy(connectMode = mode) } }
    }

    fun connectTo(config: HostConfig) {
        // Cancels a rememberAndConnect still storing its host, so that host's dial cannot follow
        // this one.
        connectJob?.cancel()
        dial(config)
    }

    fun connectDiscovered(host: DiscoveredHost) =
        rememberAndConnect(host.host, host.port, host.useTls, host.basePath, host.description)

    fun connectLoopback() = rememberAndConnect(LOOPBACK_HOST, _state.value.loopbackPort, false, "", null)

    /** Connects to the typed address; the address's own port wins over the port field, 3080 is the default. */
    fun connectManual(host: String, port: String) {
        val typed = port.trim()
        // An empty field gives null; text that is not a number in 1..65535 fails as Invalid, e.g.
        // "70000" or "abc", while "8080" gives 8080.
        val fieldPort = if (typed.isEmpty()) null else typed.toIntOrNull()?.takeIf { it in 1..65535 } ?: return fail(ConnectFailure.Invalid)
        val input = parseHostInput(host) ?: return fail(ConnectFailure.Invalid)
        // With no port in the address and the field at 5000 the port is 5000; with both missing it
        // is 3080. TLS is off unless the address asks for it.
        rememberAndConnect(input.host, input.port ?: fieldPort ?: DEFAULT_PORT, input.useTls ?: false, input.basePath, null)
    }

    fun cancelConnect() {
        connectJob?.cancel()
        // Cleared before cancelling so that no refused-input stage survives the reset to Idle.
        localStage = null
        connectionManager.cancel()
        _state.update { it.copy(stage = ConnectStage.Idle, failure = null) }
    }

    fun forget(config: HostConfig) {
        // Removed from the status map at once, keyed by authority, without waiting for the store
        // to drop the host.
        _state.update { it.copy(recentStatus = it.recentStatus - config.authority) }
        viewModelScope.launch { hostsStore.forget(config.id) }
    }

    /** Sweeps this phone and the LAN over the known ports while listening for mDNS announcements. */
    fun scan() {
        // A second tap while a scan runs is ignored rather than starting another.
        if (scanJob?.isActive == true) return
        // Each scan starts with an empty list, and progress stays null until the first report.
        _state.update { it.copy(scanning = true, scanProgress = null, discovered = emptyList()) }
        scanJob = viewModelScope.launch {
            try {
                // mDNS listens alongside the port sweep as a child job; runCatching keeps an mDNS
                // error from ending the sweep, and each announced host is probed to fill in its
                // description.
                val mdns = launch {
                    runCatching {
                        mdnsDiscovery.discover().collect { found ->
                            found(found.copy(description = discoveryEngine.probe(found.host, found.port, ProbeTimeouts.Sweep)))
                        }
                    }
                }
                discoveryEngine.scan(
                    scanPorts(),
                    onHit = ::found,
                    onProgress = { probed, total -> _state.update { it.copy(scanProgress = ScanProgress(probed, total)) } },
                )
                // mDNS listens only as long as the sweep lasts.
                mdns.cancel()
            } finally {
                // Runs on completion and on cancellation alike, so the scanning flag cannot stay
                // set.
                _state.update { it.copy(scanning = false, scanProgress = null) }
            }
        }
    }

    fun cancelScan() {
        scanJob?.cancel()
        // Reset here as well so the screen changes at once rather than when the cancelled job's
        // finally runs.
        _state.update { it.copy(scanning = false, scanProgress = null) }
    }

    fun setLoopbackPort(port: String) {
        // Text that is not a port in 1..65535 is ignored. A valid port resets the status to
        // Unknown and re-probes only while a watch has been started.
        val value = port.toIntOrNull()?.takeIf { it in 1..65535 } ?: return
        _state.update { it.copy(loopbackPort = value, loopback = LoopbackStatus.Unknown) }
        if (watchJob != null) checkHarness()
    }

    fun saveLoopbackSettings(autoStart: Boolean) {
        viewModelScope.launch { hostsStore.setSetting { it.copy(autoStartLoopbackHarness = autoStart) } }
    }

    /** Reads Termux's presence and permission again (after the user installed or granted them) and re-checks the harness. */
    fun setupTermux() {
        _state.update { it.copy(termuxInstalled = termux.termuxInstalled, termuxPermission = termux.hasPermission()) }
        checkHarness()
    }

    fun startHarness() {
        // Without the permission, and unless the user blocked the request, the screen is asked to
        // request it and the start waits for onTermuxPermissionResult; otherwise start runs at
        // once.
        if (!termux.hasPermission() && !permissionBlocked) permissionRequests.tryEmit(Unit)
        else termux.start(_state.value.loopbackPort)
    }

    fun stopHarness() = termux.stop(_state.value.loopbackPort)

    fun onTermuxPermissionResult(granted: Boolean, showRationale: Boolean) {
        // Blocked only when the user denied and Android shows no rationale, i.e. chose not to be
        // asked again.
        permissionBlocked = !granted && !showRationale
        _state.update { it.copy(termuxPermission = granted) }
        // Without the permission the start still runs, so the card shows Termux's refusal.
        termux.start(_state.value.loopbackPort)
    }

    fun openTermuxIntent(): Intent? = termux.launchIntent()

    fun acknowledgeHarnessControl() = termux.clear()

    /** Probes the harness on this phone now and every few seconds while the loopback mode shows. */
    fun checkHarness() {
        // Outside loopback mode nothing is probed.
        if (_state.value.mode != "loopback") return
        // Cancels the previous loop so only one watch ever runs.
        watchJob?.cancel()
        watchJob = viewModelScope.launch {
            while (true) {
                // The port is read on every round, so a port changed by setLoopbackPort applies
                // from the next probe.
                val outcome = discoveryEngine.probeOutcome(LOOPBACK_HOST, _state.value.loopbackPort, ProbeTimeouts.Knock)
                _state.update {
                    // Termux's presence and permission are refreshed with each probe, since they
                    // can change while the app is in the background.
                    it.copy(loopback = outcome.toLoopbackStatus(), termuxInstalled = termux.termuxInstalled, termuxPermission = termux.hasPermission())
                }
                delay(WATCH_INTERVAL_MS)
            }
        }
    }

    fun stopLoopbackWatch() {
        watchJob?.cancel()
        watchJob = null
    }

    fun openLoopbackSignIn() = _state.update { it.copy(signInOpen = true, signInError = null) }

    fun closeSignIn() = _state.update { it.copy(signInOpen = false, signingIn = false, signInError = null) }

    /** Trades the sign-in code the harness on this phone printed for a session, then connects. */
    fun signIn(code: String) {
        val s = _state.value
        // In loopback mode the target is the harness on this phone at the current port; otherwise
        // it is the remembered loopback host whose authority was last attempted. The empty id is
        // never stored, since only the host and port are used.
        val target = HostConfig(id = "", host = LOOPBACK_HOST, port = s.loopbackPort).takeIf { s.mode == "loopback" }
            ?: s.remembered.firstOrNull { it.authority == s.attempted && it.isLoopback }
        // With no such host, only the error is shown and nothing is exchanged.
        if (target == null) return _state.update { it.copy(signInError = SignInError.NoHost) }
        _state.update { it.copy(signingIn = true, signInError = null) }
        viewModelScope.launch {
            val error = when (harnessSessions.exchange(target.host, target.port, code.trim())) {
                is SessionExchange.Granted -> null
                is SessionExchange.Refused -> SignInError.Refused
                is SessionExchange.Unreachable -> SignInError.Unreachable
            }
            // The dialog stays open with the error after a failed exchange and closes on success.
            _state.update { it.copy(signingIn = false, signInError = error, signInOpen = error != null) }
            if (error == null) rememberAndConnect(target.host, target.port, false, "", null)
        }
    }

    internal fun onHarnessControl(value: HarnessControl) {
        val was = _state.value.harnessControl
        _state.update { it.copy(harnessControl = value) }
        // Acts only on the change from Starting to Started, so a harness already running when the
        // screen opened does not trigger a connect.
        if (value !is HarnessControl.Started || was !is HarnessControl.Starting) return
        // The harness this screen started is up: sign-in done (or none needed) connects; else ask for the code.
        when (value.signIn) {
            StartSignIn.SIGNED_IN, StartSignIn.NO_TOKEN -> connectLoopback()
            StartSignIn.REFUSED, StartSignIn.UNREACHABLE -> openLoopbackSignIn()
        }
        // Restarts the watch so the card reflects the new harness at once; outside loopback mode
        // this does nothing.
        checkHarness()
    }

    private fun rememberAndConnect(host: String, port: Int, tls: Boolean, basePath: String, description: HostDescription?) {
        connectJob?.cancel()
        localStage = null
        // Reaching is shown immediately, before the suspending naming and storing below.
        _state.update { it.copy(attempted = urlAuthority(host, port), failure = null, stage = ConnectStage.Reaching) }
        connectJob = viewModelScope.launch {
            // The label is worked out on the IO dispatcher, off the main thread.
            val name = withContext(Dispatchers.IO) { HostLabeler(host).label() }
            val config = hostsStore.rememberHost(host = host, displayName = name, port = port, tls = tls, relayBasePath = basePath)
            // Recording the port means later scans sweep it too, since scanPorts reads the known
            // ports.
            hostsStore.addKnownPort(port)
            if (description != null) hostsStore.cacheDescription(config.id, description)
            dial(config)
        }
    }

    private fun dial(config: HostConfig) {
        localStage = null
        // Resets the attempted authority to the stored host's, so it matches the remembered entry
        // that signIn searches.
        _state.update { it.copy(attempted = config.authority, failure = null) }
        connectionManager.connect(config)
    }

    private fun fail(failure: ConnectFailure) {
        connectJob?.cancel()
        // Records the Idle stage as decided here, for the refused input, rather than by the
        // connection.
        localStage = ConnectStage.Idle
        _state.update { it.copy(stage = ConnectStage.Idle, failure = failure) }
    }

    /**
     * Deduplicates by authority and the first report wins, so a host found by both the sweep and
     * mDNS shows once.
     */
    private fun found(host: DiscoveredHost) = _state.update { s ->
        if (s.discovered.any { it.authority == host.authority }) s else s.copy(discovered = s.discovered + host)
    }

    /**
     * The default port always comes first: known ports [4000, 3080] give [3080, 4000].
     */
    private suspend fun scanPorts(): List<Int> = (listOf(DEFAULT_PORT) + hostsStore.knownPorts.first()).distinct()

    private companion object {
        const val LOOPBACK_HOST = "127.0.0.1"
        const val DEFAULT_PORT = 3080
        // Five seconds between harness probes while the loopback mode shows.
        const val WATCH_INTERVAL_MS = 5_000L
    }
}
