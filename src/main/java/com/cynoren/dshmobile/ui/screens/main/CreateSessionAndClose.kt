/*
 * Suspends while a session is created in the workspace, then calls onClose.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionStore

internal suspend fun createSessionAndClose(store: SessionStore, workspaceId: String, onClose: () -> Unit) {
    store.createSession(workspaceId = workspaceId)
    onClose()
}
