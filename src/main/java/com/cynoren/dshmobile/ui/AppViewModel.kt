/*
 * Exposes to the root UI the saved settings, the connection state, the update on offer and the
 * Termux controller's state, mostly by passing singleton flows through unchanged. Update checks
 * and dismissals run in viewModelScope. Installing an update and clearing harness state are
 * delegated to TermuxHarnessController, so every screen sees the same control state.
 */
package com.cynoren.dshmobile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoren.dshmobile.connection.AppSettings
import com.cynoren.dshmobile.connection.ConnectionManager
import com.cynoren.dshmobile.connection.ConnectionUiState
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.termux.HarnessControl
import com.cynoren.dshmobile.termux.TermuxHarnessController
import com.cynoren.dshmobile.update.AvailableUpdate
import com.cynoren.dshmobile.update.UpdateChecker
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** What [AppRoot] reads: the settings, the connection, the update on offer and the Termux install of it. */
@HiltViewModel
class AppViewModel @Inject constructor(
    private val hostsStore: HostsStore,
    connectionManager: ConnectionManager,
    private val updateChecker: UpdateChecker,
    private val termux: TermuxHarnessController,
) : ViewModel() {
    /**
     * With Eagerly, collection starts as soon as the view model is created. Until the store emits,
     * the value is a default AppSettings().
     */
    val settings: StateFlow<AppSettings> =
        hostsStore.settings.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    val connectionState: StateFlow<ConnectionUiState> = connectionManager.state

    /** A newer version the user has not dismissed; null hides the update dialog. */
    val availableUpdate: StateFlow<AvailableUpdate?> = updateChecker.available.asStateFlow()

    /**
     * This is the controller's singleton flow, not a copy, so any screen that starts or stops the
     * harness updates it here too.
     */
    val harnessControl: StateFlow<HarnessControl> = termux.control

    /**
     * This is a plain getter rather than a flow, so Termux being installed later shows only when
     * the value is read again.
     */
    val termuxInstalled: Boolean get() = termux.termuxInstalled

    fun checkForUpdate(currentVersion: String) {
        // The check is cancelled if the view model is cleared before it finishes.
        viewModelScope.launch { updateChecker.check(currentVersion) }
    }

    /** Hides the dialog and keeps [version] from being offered again. */
    fun dismissUpdate(version: String) {
        // The dialog hides at once. Saving the dismissed version happens afterwards in the
        // background.
        updateChecker.available.value = null
        viewModelScope.launch { hostsStore.setDismissedUpdate(version) }
    }

    fun installCommand(update: AvailableUpdate): String? = termux.installCommand(update)

    /**
     * This is ignored while the controller is already busy with another operation.
     */
    fun installViaTermux(update: AvailableUpdate) = termux.install(update)

    fun hasTermuxPermission(): Boolean = termux.hasPermission()

    fun clearHarnessControl() = termux.clear()
}
