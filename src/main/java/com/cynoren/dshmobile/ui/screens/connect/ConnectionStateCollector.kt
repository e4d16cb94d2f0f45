/*
 * Collects connection snapshots and rewrites the view model's shared _state in one atomic update.
 * Each field comes from both the incoming snapshot and the previous screen state.
 */
package com.cynoren.dshmobile.ui.screens.connect

import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.connection.ConnectionUiState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Folds each [ConnectionUiState] snapshot into the Connect screen state. A locally set
 * stage takes precedence over the connection's own stage and failure.
 */
internal class ConnectionStateCollector(
    private val model: ConnectViewModel,
) : FlowCollector<ConnectionUiState> {
    override suspend fun emit(value: ConnectionUiState) {
        model._state.update { s ->
            val connected = value.phase == ConnectionPhase.CONNECTED
            // While localStage is set, failure keeps its previous value and retrying stays false.
            val terminal = model.localStage != null
            s.copy(
                stage = model.localStage ?: value.stage,
                failure = if (connected) null else if (terminal) s.failure else value.failure,
                attempted = s.attempted ?: value.host?.authority,
                retrying = !terminal && !connected && value.attempts > 0,
                recentStatus = if (s.attempted != null && !terminal && value.failure != null) {
                    // The first host attempted stays in attempted. Any later snapshot carrying a
                    // failure marks that host Unreachable, but the first snapshot never does.
                    s.recentStatus + (s.attempted to HostProbe.Unreachable)
                } else {
                    s.recentStatus
                },
            )
        }
    }
}
