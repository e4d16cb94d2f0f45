/*
 * Watches connection state and decides which SessionStore caches to clear and when to rerun
 * startup work. Each emission is compared with the previous state held in a shared Ref, which is
 * then overwritten, so the next call compares against this one. A first live connection, or a move
 * from RECONNECTING back to CONNECTED, probes features, triggers the baseline and resumes plugin
 * operations for the active host key.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.connection.ConnectionPhase
import com.cynoren.dshmobile.connection.ConnectionUiState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStoreConnectionObserver(private val prev: Ref.ObjectRef<ConnectionUiState>, private val owner: SessionStore) : FlowCollector<ConnectionUiState> {
    override suspend fun emit(st: ConnectionUiState) {
        // Feature availability resets on a host id or baseUrl change, or on any phase move into or
        // out of CONNECTED. A move between two phases that are not CONNECTED keeps it.
        if (prev.element.host?.id != st.host?.id) {
            owner.featureAvailability.reset()
        } else if (
            prev.element.host?.baseUrl != st.host?.baseUrl ||
            (prev.element.phase != st.phase &&
                (
                    prev.element.phase == ConnectionPhase.CONNECTED ||
                        st.phase == ConnectionPhase.CONNECTED
                    ))
        ) {
            owner.featureAvailability.reset()
        }
        // A change of host id or baseUrl fully resets question sessions. Leaving CONNECTED on the
        // same host only disconnects them.
        if (prev.element.host?.id != st.host?.id) {
            owner.questionSessions.reset()
        } else if (prev.element.host?.baseUrl != st.host?.baseUrl) {
            owner.questionSessions.reset()
        } else if (
            prev.element.phase == ConnectionPhase.CONNECTED &&
            st.phase != ConnectionPhase.CONNECTED
        ) {
            owner.questionSessions.disconnect()
        }
        val hadLive = prev.element.hasConnected
        val isFirstLive = !hadLive && st.hasConnected
        val isReconnect = hadLive &&
            prev.element.phase == ConnectionPhase.RECONNECTING &&
            st.phase == ConnectionPhase.CONNECTED
        // This runs after the flags are computed, so they still compare against the old state.
        prev.element = st
        if (isFirstLive || isReconnect) {
            owner.probeFeatures()
            owner.triggerBaseline()
            owner.activeHostKey?.let { owner.pluginOperations.resume(it) }
        }
    }
}
