package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.theme.DsColors

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the drawer's LazyColumn body reads, so that body can be passed around as a
 * plain LazyListScope function object.
 */
internal class ChatListDrawerBody(val searchResults: SearchResultSet, val collapsed: SnapshotStateMap<String, Boolean>, val sessions: List<SessionRow>, val archivedSessions: List<SessionRow>, val query: MutableState<String>, val colors: DsColors, val store: SessionStore, val scope: CoroutineScope, val onClose: () -> Unit, val isSearching: State<Boolean>, val hasSearch: State<Boolean>, val isEmpty: State<Boolean>, val openPath: HashSet<String>, val showEmpty: Boolean, val hiddenIds: Set<String>, val sessionsByParent: Map<String, List<SessionRow>>, val sessionIds: Set<String>) :
    Function1<LazyListScope, Unit> {
    /**
     * Argument order must match chatListDrawerBody exactly. Several parameters share a type
     * (three State<Boolean>, two List<SessionRow>), so a swap would still compile.
     */
    override fun invoke(lazy: LazyListScope): Unit = chatListDrawerBody(
        searchResults,
        collapsed,
        sessions,
        archivedSessions,
        query,
        colors,
        store,
        scope,
        onClose,
        isSearching,
        hasSearch,
        isEmpty,
        openPath,
        showEmpty,
        hiddenIds,
        sessionsByParent,
        sessionIds,
        lazy,
    )
}
