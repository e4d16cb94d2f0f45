/*
 * Opens a subagent's transcript by its child id through the store.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionStore

internal suspend fun openSubagentTranscriptAction(store: SessionStore, childId: String) {
    store.openSubagentTranscript(childId)
}
