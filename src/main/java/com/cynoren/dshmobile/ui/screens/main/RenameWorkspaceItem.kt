/*
 * Passes the workspace's id and new name to the store's workspace rename call.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.WorkspaceRow

internal suspend fun renameWorkspaceItem(store: SessionStore, workspace: WorkspaceRow, name: String) {
    store.renameWorkspace(workspace.workspaceId, name)
}
