/*
 * Renders one row of the drawer's session tree inside a lazy list. invoke looks up the row and its
 * depth by index, then works out whether it is the open session, how many children it has and
 * whether they show. It hands all of this to SessionRowItem. Expansion state lives in the shared
 * collapsed map, which both isExpanded and the toggle action get along with openPath.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list whose entries pair a session row with its nesting depth.
 */
class SessionItemContent(
    private val items: List<Pair<SessionRow, Int>>,
    private val store: SessionStore,
    private val scope: CoroutineScope,
    private val onClose: () -> Unit,
    private val childrenByParent: Map<String, List<SessionRow>>,
    private val openPath: Set<String>,
    private val currentSessionId: State<String?>,
    private val collapsed: SnapshotStateMap<String, Boolean>,
    private val pinnedIds: State<List<String>?>,
) {
    /**
     * Called as item content by index, so items must be the same list whose size the lazy list was
     * given.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val (row, depth) = items[index]
        // A box aligned top-start that animates the row when the list reorders.
        Box(with(itemScope) { Modifier.animateItem() }, contentAlignment = Alignment.TopStart) {
            // Read during composition from a State, so the row redraws when the open session
            // changes.
            val isActive = row.sessionId == currentSessionId.value
            // Zero when the row has no entry in the children map.
            val childCount = (childrenByParent[row.sessionId] ?: emptyList()).size
            val isExpanded = isExpanded(collapsed, openPath, row.sessionId)
            // The toggle callback is remembered per open path and row.
            val onToggleExpand = remember(openPath, row) { ChildrenToggleAction(row, collapsed, openPath) }
            // isPinned is null, not false, when the pinned list itself is null.
            SessionRowItem(
                row = row,
                isActive = isActive,
                store = store,
                scope = scope,
                onClose = onClose,
                depth = depth,
                childCount = childCount,
                isExpanded = isExpanded,
                onToggleExpand = onToggleExpand,
                isPinned = pinnedIds.value?.contains(row.sessionId),
            )
        }
    }
}
