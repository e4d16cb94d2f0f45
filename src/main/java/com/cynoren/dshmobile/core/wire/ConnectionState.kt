package com.cynoren.dshmobile.core.wire

/** Connection phases: connected or reconnecting. */
enum class ConnectionState {
    /**
     * There are only two states, with no separate disconnected or idle phase.
     */
    CONNECTED, RECONNECTING
}
