package com.cynoren.dshmobile.connection

import com.cynoren.dshmobile.core.wire.dto.HostDescription

/**
 * What [ConnectionManager] publishes about the current host. [attempts] counts the dials of the
 * current attempt or reconnect run and goes back to 0 once connected; [hasConnected] stays true
 * from the first connection to this host until a disconnect or another host.
 */
data class ConnectionUiState(
    val phase: ConnectionPhase = ConnectionPhase.DISCONNECTED,
    val host: HostConfig? = null,
    val hasConnected: Boolean = false,
    val stage: ConnectStage = ConnectStage.Idle,
    val failure: ConnectFailure? = null,
    val attempts: Int = 0,
    val description: HostDescription? = null,
)
