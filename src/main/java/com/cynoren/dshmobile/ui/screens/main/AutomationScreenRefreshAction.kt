/*
 * Wraps one automation-screen reload as a callable object; invoke passes the store, host, offline
 * text, session id and tasks state unchanged to refreshAutomationScreen.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import com.cynoren.dshmobile.data.SessionStore

/**
 * Private to this file; the retry action has the same fields and body but is internal.
 */
private class AutomationScreenRefreshAction(
    private val store: SessionStore,
    private val host: String?,
    private val offline: String,
    private val sessionId: String?,
    private val tasks: MutableState<List<AutomationTask>>,
) {
    suspend operator fun invoke() {
        refreshAutomationScreen(
            store = store,
            host = host,
            offline = offline,
            sessionId = sessionId,
            tasks = tasks,
        )
    }
}
