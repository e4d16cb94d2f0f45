/*
 * Stages a new prompt as a feature draft for the current host, then closes the screen.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionStore

internal class AutomationScreenStageAction(
    private val host: String?,
    private val store: SessionStore,
    private val newPrompt: String,
    private val onClose: () -> Unit,
    private val offline: String,
) {
    suspend operator fun invoke() {
        // A null host skips staging; that or a false result throws IllegalStateException with the
        // offline text as its message, so onClose never runs.
        check(host != null && store.stageFeatureDraft(host, newPrompt)) { offline }
        onClose()
    }
}
