/*
 * Gives the three states ConnectionManager moves a chosen host through.
 */
package com.cynoren.dshmobile.connection

/** Where the connection to the current host stands. */
enum class ConnectionPhase {
    DISCONNECTED,
    /** Dialling, or redialling after the connection was lost; [ConnectionUiState.hasConnected] tells which. */
    RECONNECTING,
    CONNECTED,
}
