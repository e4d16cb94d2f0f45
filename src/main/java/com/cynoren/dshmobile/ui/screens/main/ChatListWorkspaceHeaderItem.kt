/*
 * Holds what a workspace header row in the chat list needs, and renders it as a lazy list item.
 * Content passes the workspace, its collapsed flag and its root-session count to WorkspaceHeader,
 * together with two callbacks. One flips the workspace's entry in the shared collapsed map. The
 * other launches session creation in the given scope and then calls onClose.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.WorkspaceRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatListWorkspaceHeaderItem(
    private val workspace: WorkspaceRow,
    private val isCollapsed: Boolean,
    private val roots: List<SessionRow>,
    private val store: SessionStore,
    private val scope: CoroutineScope,
    private val onClose: () -> Unit,
    private val collapsed: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The toggle stores the negation of isCollapsed as captured when this item was built, so
        // false becomes true.
        WorkspaceHeader(
            workspace,
            isCollapsed,
            roots.size,
            { collapsed[workspace.workspaceId] = !isCollapsed },
            store,
            scope,
            {
                // Create a new session in this workspace, then close the drawer.
                scope.launch { createSessionAndClose(store, workspace.workspaceId, onClose) }
            },
        )
    }
}
