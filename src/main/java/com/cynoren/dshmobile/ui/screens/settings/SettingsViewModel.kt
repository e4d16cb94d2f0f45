/*
 * Sits between the settings screen and the app's stores and services. It exposes stored settings,
 * connection state, harness control and the loopback probe as state flows. It turns screen actions
 * into coroutine writes on the hosts store, the connection manager and the update checker. Work
 * launched here runs in viewModelScope, so it is cancelled if the view model is cleared first.
 */
package com.cynoren.dshmobile.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoren.dshmobile.connection.AppSettings
import com.cynoren.dshmobile.connection.ConnectionManager
import com.cynoren.dshmobile.connection.ConnectionUiState
import com.cynoren.dshmobile.connection.DiscoveryEngine
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.connection.ProbeTimeouts
import com.cynoren.dshmobile.connection.RelayCredentialStore
import com.cynoren.dshmobile.termux.HarnessControl
import com.cynoren.dshmobile.termux.TermuxHarnessController
import com.cynoren.dshmobile.ui.screens.connect.LoopbackStatus
import com.cynoren.dshmobile.ui.screens.connect.toLoopbackStatus
import com.cynoren.dshmobile.update.UpdateChecker
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The settings screen: the stored settings, the connection, the update check, the harness on this phone. */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val hostsStore: HostsStore,
    // Forgetting the hosts drops their relay tokens through the hosts store.
    @Suppress("UNUSED_PARAMETER") credentialStore: RelayCredentialStore,
    private val connectionManager: ConnectionManager,
    private val updateChecker: UpdateChecker,
    private val termuxController: TermuxHarnessController,
    private val discoveryEngine: DiscoveryEngine,
) : ViewModel() {
    /**
     * Shared eagerly, so collection starts with the view model, and the flow holds a default
     * AppSettings until the store first emits.
     */
    val settings: StateFlow<AppSettings> = hostsStore.settings.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    val connectionState: StateFlow<ConnectionUiState> = connectionManager.state

    val harnessControl: StateFlow<HarnessControl> = termuxController.control

    /**
     * Read from the controller on every access, not cached.
     */
    val termuxInstalled: Boolean get() = termuxController.termuxInstalled

    private val _loopback = MutableStateFlow<LoopbackStatus?>(null)

    /** The remembered harness on this phone as last probed; null while none is remembered. */
    val loopback: StateFlow<LoopbackStatus?> = _loopback.asStateFlow()

    /** The update feed's address as typed; read once from the store. */
    val updateFeed = MutableStateFlow("").also { feed -> viewModelScope.launch { feed.value = hostsStore.updateFeed.first().orEmpty() } }

    /** Stores the update feed's address; a blank one clears it. */
    fun setUpdateFeed(url: String) {
        // The field's value is updated at once and untrimmed, so it shows exactly what was typed.
        // Only the stored copy is trimmed, and a blank one is stored as null.
        updateFeed.value = url
        viewModelScope.launch { hostsStore.setUpdateFeed(url.trim().ifBlank { null }) }
    }

    /** Applies [change] to the stored settings. */
    fun set(change: (AppSettings) -> AppSettings) {
        // The change is launched without waiting. The screen sees its effect only when settings
        // emits again.
        viewModelScope.launch { hostsStore.setSetting(change) }
    }

    fun acknowledgeHarnessControl() = termuxController.clear()

    /** Asks the update feed now, even with the automatic check turned off. */
    suspend fun checkForUpdateNow(currentVersion: String): UpdateChecker.CheckOutcome =
        updateChecker.check(currentVersion, manual = true)!!

    /** Forgets every remembered host and its relay token. */
    fun forgetHosts(onDone: () -> Unit) {
        // onDone runs on the same coroutine and only after forgetAll returns. If forgetAll throws,
        // onDone never runs.
        viewModelScope.launch {
            hostsStore.forgetAll()
            onDone()
        }
    }

    /**
     * Same shape as forgetHosts: clear the stored last sessions, then call onDone.
     */
    fun clearLastSessions(onDone: () -> Unit) {
        viewModelScope.launch {
            hostsStore.clearLastSessions()
            onDone()
        }
    }

    fun disconnect() = connectionManager.disconnect()

    /** Probes the remembered harness on this phone. */
    suspend fun refreshLoopback() {
        // Takes the first remembered host that is loopback and not relayed. With none, the
        // loopback state keeps its previous value.
        val host = hostsStore.hosts.first().firstOrNull { it.isLoopback && !it.isRelay } ?: return
        // The probe uses the knock timeout, and its outcome is mapped to a LoopbackStatus.
        _loopback.value = discoveryEngine.probeOutcome(host.host, host.port, ProbeTimeouts.Knock, host).toLoopbackStatus()
    }
}
