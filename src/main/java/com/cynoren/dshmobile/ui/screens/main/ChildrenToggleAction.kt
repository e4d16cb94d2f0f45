/*
 * Packages a session's child-collapse toggle as a reusable no-argument callback, forwarding that
 * session's id, the collapsed map and the open path to toggleChildren.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.cynoren.dshmobile.data.SessionRow

internal class ChildrenToggleAction(
    private val session: SessionRow,
    private val collapsed: SnapshotStateMap<String, Boolean>,
    private val openPath: Set<String>,
) : () -> Unit {
    override fun invoke() {
        toggleChildren(collapsed, openPath, session.sessionId)
    }
}
