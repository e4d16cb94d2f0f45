/*
 * Deletes a workspace by passing the row's workspaceId to the store.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.WorkspaceRow

internal suspend fun deleteWorkspaceItem(store: SessionStore, workspace: WorkspaceRow) {
    store.deleteWorkspace(workspace.workspaceId)
}
