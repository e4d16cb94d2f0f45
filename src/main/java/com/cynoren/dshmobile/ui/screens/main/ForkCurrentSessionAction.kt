/*
 * Forks the current session at event seq through the store.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.State

import com.cynoren.dshmobile.data.SessionStore

internal suspend fun forkCurrentSessionAction(
    currentSessionId: State<String?>,
    store: SessionStore,
    seq: Long,
) {
    // Read once; with no current session the call does nothing.
    val sessionId = currentSessionId.value
    if (sessionId != null) {
        store.forkSession(sessionId, seq)
    }
}
