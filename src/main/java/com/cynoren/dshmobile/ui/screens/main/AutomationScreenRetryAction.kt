/*
 * Wraps the reload that the load-error screen's retry action starts, and forwards every field
 * unchanged to refreshAutomationScreen when invoked.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.core.wire.dto.AutomationTask
import com.cynoren.dshmobile.data.SessionStore

/**
 * Internal so that the retry button in AutomationScreenContent, a separate file, can build one per
 * tap.
 */
internal class AutomationScreenRetryAction(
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
