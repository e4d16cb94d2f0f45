/*
 * Packages a session row, the shared collapsed-state map and the open path into a no-argument
 * callback that toggles that session's children.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.cynoren.dshmobile.data.SessionRow

internal class ChatListToggleChildrenAction(
    private val session: SessionRow,
    private val collapsed: SnapshotStateMap<String, Boolean>,
    private val openPath: Set<String>,
) : () -> Unit {
    override fun invoke() {
        toggleChildren(collapsed, openPath, session.sessionId)
    }
}
