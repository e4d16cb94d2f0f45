/*
 * Builds the session drawer from the store's flows. Sessions are filtered and ordered, with pinned
 * sessions first, and arranged as trees of parent and child sessions under their workspaces.
 * ChatListDrawer derives the lists, sets and lookup maps on each recomposition and hands them to
 * the list body, which emits the lazy items. expandedRows, isExpanded and toggleChildren share the
 * collapsed map, which holds both workspace and session ids and where true means collapsed. A
 * debounced effect fills the search results from titles at once and from the harness's content
 * search after a pause.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.WorkspaceRow
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.DsPill
import com.cynoren.dshmobile.ui.components.EmptyHero
import com.cynoren.dshmobile.ui.rememberSessionStore
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Typing pauses this long before the harness is asked to search message content. */
private const val SEARCH_DEBOUNCE_MS = 250L

/** The sort value under which sessions and workspaces follow the most recent activity. */
private const val SORT_UPDATED = "updated"

/**
 * The session drawer: header with search, sort and new workspace, a New session button, the
 * session list grouped by workspace (pinned first, archived last), and Automations / Settings at
 * the foot.
 */
@Composable
internal fun ChatListDrawer(
    onNavigateToChat: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAutomations: () -> Unit,
) {
    val store = rememberSessionStore()
    val colors = DsTheme.colors
    val scope = rememberCoroutineScope()
    val allSessions by store.sessions.collectAsStateWithLifecycle()
    val archivedIds by store.archivedSessionIds.collectAsStateWithLifecycle()
    val workspaces by store.workspaces.collectAsStateWithLifecycle()
    val pinnedIds by store.pinnedSessionIds.collectAsStateWithLifecycle()
    val currentSessionId by store.currentSessionId.collectAsStateWithLifecycle()
    val sort by store.sessionSort.collectAsStateWithLifecycle()
    val automationAvailable by store.automationAvailable.collectAsStateWithLifecycle()
    val contentSearchAvailable = store.contentSearchAvailable.collectAsStateWithLifecycle()
    // The query and whether the search field is open survive configuration changes; the collapsed
    // map and the dialog flag are plain remembered state and are lost when the drawer leaves
    // composition.
    val query = rememberSaveable { mutableStateOf("") }
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    val collapsed = remember { mutableStateMapOf<String, Boolean>() }
    val newWorkspaceOpen = remember { mutableStateOf(false) }
    val homeLabel = stringResource(R.string.chatlist_home_directory)

    // Archived sessions leave the grouped list and only show in the archived section; pinned ones
    // lead it, in the order they were pinned.
    val sessions = orderSessions(allSessions.filter { it.sessionId !in archivedIds }, workspaces, sort)
        .sortedBy { row -> pinnedIds?.indexOf(row.sessionId)?.takeIf { it >= 0 } ?: Int.MAX_VALUE }
    // Archived sessions are listed newest first regardless of the chosen sort.
    val archivedSessions = allSessions.filter { it.sessionId in archivedIds }.sortedByDescending { it.updatedAt }
    // Only sessions in the visible, non-archived list count as parents.
    val sessionIds = sessions.mapTo(HashSet()) { it.sessionId }
    // Children whose parent is gone from the list are shown as roots instead.
    val sessionsByParent = sessions
        .filter { it.parentSessionId != null && it.parentSessionId in sessionIds }
        .groupBy { it.parentSessionId!! }
    // The current session's ancestors start expanded, so the open session is always in view.
    val openPath = HashSet<String>().also { path ->
        val parents = sessions.associate { it.sessionId to it.parentSessionId }
        var id = parents[currentSessionId]
        // path.add returns false for an id already seen, which stops the walk on a parent cycle;
        // current C with parent B and grandparent A gives {B, A}, with C itself left out.
        while (id != null && path.add(id)) id = parents[id]
    }
    // Sessions nobody has prompted yet are hidden, except the one that is open.
    val hiddenIds = sessions.filter { it.blank && it.sessionId != currentSessionId }.mapTo(HashSet()) { it.sessionId }
    // Wrapped in updated State so the list body reads the latest value when its items compose; the
    // list counts as empty when every session is hidden.
    val isEmpty = rememberUpdatedState(sessions.none { it.sessionId !in hiddenIds })
    val hasSearch = rememberUpdatedState(query.value.isNotBlank())
    // True while the content search for the current query is pending, so the no-results item waits
    // for it.
    val isSearching = remember { mutableStateOf(false) }
    var searchResults by remember { mutableStateOf(SearchResultSet(emptyList(), false)) }

    // Titles match at once; message content is asked of the harness after a short pause. A new
    // query cancels the pending one.
    LaunchedEffect(query.value, sessions, workspaces) {
        val q = query.value.trim()
        // A blank query clears the results and returns before any harness call.
        if (q.isEmpty()) {
            searchResults = SearchResultSet(emptyList(), false)
            isSearching.value = false
            return@LaunchedEffect
        }
        // Title hits come from a case-insensitive match on the trimmed query; a session with no
        // title never matches.
        val titleHits = sessions
            .filter { (it.title ?: "").contains(q, ignoreCase = true) }
            .map { SearchHit(it, workspaceLabelOf(it, workspaces, homeLabel), null) }
        searchResults = SearchResultSet(titleHits, false)
        isSearching.value = true
        try {
            delay(SEARCH_DEBOUNCE_MS)
            // A null answer from searchSessions leaves only the title hits, and the finally block
            // still clears isSearching.
            val found = store.searchSessions(q) ?: return@LaunchedEffect
            val known = titleHits.mapTo(HashSet()) { it.session.sessionId }
            val contentHits = found.items.mapNotNull { item ->
                val row = sessions.firstOrNull { it.sessionId == item.sessionId }
                // A content hit is dropped when its session is not in the visible list, such as an
                // archived one, or is already listed; known.add also removes repeats within the
                // answer, which keeps the item keys unique.
                if (row == null || !known.add(row.sessionId)) null
                else SearchHit(row, workspaceLabelOf(row, workspaces, homeLabel), item.snippet)
            }
            // Title hits come first, then content hits in the harness's order with their snippets.
            searchResults = SearchResultSet(titleHits + contentHits, found.hasMore)
        } finally {
            isSearching.value = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.sidebar)
            .statusBarsPadding()
            .padding(horizontal = DsSpacing.small),
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = DsSpacing.xsmall), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.chatlist_title),
                Modifier.weight(1f).padding(start = DsSpacing.xsmall),
                color = colors.labelPrimary,
                style = DsType.base16,
            )
            DsIconButton(
                Icons.Filled.Search,
                stringResource(R.string.common_search),
                {
                    // Closing the search field also clears the query, so the grouped list comes
                    // back.
                    searchOpen = !searchOpen
                    if (!searchOpen) query.value = ""
                },
                tint = colors.labelSecondary,
            )
            DsIconButton(
                Icons.Filled.CreateNewFolder,
                stringResource(R.string.chatlist_new_workspace),
                { newWorkspaceOpen.value = true },
                tint = colors.labelSecondary,
            )
        }
        AnimatedVisibility(searchOpen) {
            with(ChatListDrawerSearchField(colors, query, contentSearchAvailable)) { Content() }
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = DsSpacing.xsmall),
            horizontalArrangement = Arrangement.spacedBy(DsSpacing.xsmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.chatlist_sort_title), color = colors.labelCaption, style = DsType.caption11)
            // The highlight follows the stored sort, and any value other than "updated" lights
            // Manual; each pill only writes the choice through setSessionSortOrder.
            DsPill(
                stringResource(R.string.chatlist_sort_updated),
                accent = sort == SORT_UPDATED,
                onClick = { scope.launch { setSessionSortOrder(store.hostsStore, true) } },
            )
            DsPill(
                stringResource(R.string.chatlist_sort_manual),
                accent = sort != SORT_UPDATED,
                onClick = { scope.launch { setSessionSortOrder(store.hostsStore, false) } },
            )
        }
        DsButton(
            stringResource(R.string.chatlist_new_session),
            onClick = {
                // A new session lands in the open session's workspace, or the harness's default
                // folder when none is open.
                val workspaceId = workspaces.firstOrNull { ws -> currentSessionId in ws.sessionIds }?.workspaceId
                scope.launch {
                    // Navigation happens only after createSession has returned, in the same
                    // coroutine.
                    store.createSession(workspaceId = workspaceId)
                    onNavigateToChat()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            variant = DsButtonVariant.Outline,
            icon = Icons.Filled.Add,
        )
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny),
            content = ChatListDrawerBody(
                searchResults, collapsed, sessions, archivedSessions, query, colors, store, scope,
                onNavigateToChat, isSearching, hasSearch, isEmpty, openPath, workspaces.isEmpty(),
                hiddenIds, sessionsByParent, sessionIds,
            ),
        )
        Row(
            Modifier.fillMaxWidth().padding(vertical = DsSpacing.xsmall),
            horizontalArrangement = Arrangement.spacedBy(DsSpacing.xsmall),
        ) {
            // Unknown availability still offers the screen; only a harness that said no hides it.
            if (automationAvailable != false) {
                DsButton(
                    stringResource(R.string.harness_automations),
                    onClick = onOpenAutomations,
                    variant = DsButtonVariant.Ghost,
                    size = DsButtonSize.Small,
                )
            }
            DsButton(
                stringResource(R.string.settings_title),
                onClick = onOpenSettings,
                variant = DsButtonVariant.Ghost,
                size = DsButtonSize.Small,
                icon = Icons.Filled.Settings,
            )
        }
    }

    // The rename dialog doubles as the new-workspace prompt and starts empty; confirming hands the
    // path and the open flag to createWorkspaceAndClose.
    if (newWorkspaceOpen.value) {
        RenameDialog(
            initial = "",
            title = stringResource(R.string.chatlist_workspace_path),
            onDismiss = { newWorkspaceOpen.value = false },
            onConfirm = { path -> scope.launch { createWorkspaceAndClose(store, path, newWorkspaceOpen) } },
        )
    }
}

/**
 * The drawer list's body: search hits while a query is typed; otherwise pinned sessions, one group
 * per workspace (header, then its sessions with their expanded children), sessions outside every
 * workspace, and the archived section.
 */
internal fun chatListDrawerBody(
    searchResults: SearchResultSet,
    collapsed: SnapshotStateMap<String, Boolean>,
    sessions: List<SessionRow>,
    archivedSessions: List<SessionRow>,
    query: MutableState<String>,
    colors: DsColors,
    store: SessionStore,
    scope: CoroutineScope,
    onClose: () -> Unit,
    isSearching: State<Boolean>,
    hasSearch: State<Boolean>,
    isEmpty: State<Boolean>,
    openPath: HashSet<String>,
    showEmpty: Boolean,
    hiddenIds: Set<String>,
    sessionsByParent: Map<String, List<SessionRow>>,
    sessionIds: Set<String>,
    lazy: LazyListScope,
): Unit = with(lazy) {
    // Pins are read once from the store's current value when the list is built; the session items
    // below collect them again so the rows stay current.
    val pinnedIds = store.pinnedSessionIds.value
    if (hasSearch.value) {
        // Opening a hit ends the search, so the drawer shows the list again next time.
        val closeSearch = {
            query.value = ""
            onClose()
        }
        // Hit keys use a "hit:" prefix, and the search effect lists each session at most once, so
        // the keys stay unique.
        items(searchResults.items, key = { "hit:" + it.session.sessionId }) { hit ->
            SessionRowItem(
                row = hit.session,
                store = store,
                scope = scope,
                onClose = closeSearch,
                isSearch = true,
                isPinned = pinnedIds?.contains(hit.session.sessionId),
                subtitle = listOfNotNull(hit.workspaceLabel, hit.snippet).joinToString(" · "),
            )
        }
        // The no-results item waits until the content search has finished, so it does not flash
        // while the title hits are empty and the harness may still answer.
        if (searchResults.items.isEmpty() && !isSearching.value) {
            item(key = "search-empty") { with(ChatListDrawerEmptySearchItem(colors)) { Content() } }
        }
        if (searchResults.hasMore) item(key = "search-refine") { SearchRefineItem(colors) }
        // Search mode shows only hits; none of the grouped sections are emitted.
        return@with
    }
    if (isEmpty.value) {
        item(key = "empty") {
            EmptyHero(stringResource(R.string.chatlist_empty), stringResource(R.string.chatlist_empty_hint))
        }
    }
    val roots = sessions.filter {
        // A root is a visible session with no parent, or one whose parent is not in the list;
        // children enter the list only through expandedRows.
        it.sessionId !in hiddenIds && (it.parentSessionId == null || it.parentSessionId !in sessionIds)
    }
    // A null pin list means nothing is pinned.
    val pinned = roots.filter { pinnedIds?.contains(it.sessionId) == true }
    if (pinned.isNotEmpty()) {
        item(key = "pinned") { SectionLabel(stringResource(R.string.chatlist_pinned), colors) }
        val rows = expandedRows(pinned, sessionsByParent, hiddenIds, collapsed, openPath)
        // Pinned roots appear under their own label together with their expanded children.
        items(rows.size, PinnedSessionItemKey({ "s:" + it.first.sessionId }, rows), PinnedSessionItemType({ "session" }, rows)) { index ->
            val current = store.currentSessionId.collectAsStateWithLifecycle()
            val pins = store.pinnedSessionIds.collectAsStateWithLifecycle()
            PinnedSessionItemContent(rows, store, scope, onClose, sessionsByParent, openPath, current, collapsed, pins)(this, index)
        }
    }
    // Pinned roots are removed here so they are not listed again under their workspace.
    val unpinned = roots - pinned.toSet()
    val claimed = HashSet<String>()
    // Workspaces come in activity order or in the harness's order; each claims its unpinned roots.
    for (workspace in orderWorkspaces(store.workspaces.value, sessions, store.sessionSort.value)) {
        val members = workspace.sessionIds.toSet()
        val wsRoots = unpinned.filter { it.sessionId in members }
        wsRoots.mapTo(claimed) { it.sessionId }
        val isCollapsed = collapsed[workspace.workspaceId] == true
        // The header is always emitted; collapsing a workspace only drops its session items below
        // it.
        item(key = "ws:" + workspace.workspaceId) {
            with(ChatListWorkspaceHeaderItem(workspace, isCollapsed, wsRoots, store, scope, onClose, collapsed)) { Content() }
        }
        if (!isCollapsed) sessionItems(wsRoots, store, scope, onClose, sessionsByParent, hiddenIds, collapsed, openPath)
    }
    // The no-workspaces label appears when the harness reports no workspaces at all, even if loose
    // sessions follow.
    if (showEmpty) {
        item(key = "no-workspaces") { SectionLabel(stringResource(R.string.chatlist_no_workspaces), colors) }
    }
    // Loose sessions are the unpinned roots that no workspace claimed, kept in the list's order.
    val loose = unpinned.filter { it.sessionId !in claimed }
    if (loose.isNotEmpty()) {
        item(key = "loose") { SectionLabel(stringResource(R.string.chatlist_sessions), colors) }
        sessionItems(loose, store, scope, onClose, sessionsByParent, hiddenIds, collapsed, openPath)
    }
    if (archivedSessions.isNotEmpty()) {
        // All archived sessions go into one lazy item rather than one item per row.
        item(key = "archived") { with(ChatListArchivedSection(archivedSessions, store, scope, onClose)) { Content() } }
    }
}

/** One lazy item per visible row of [roots] and their expanded children. */
private fun LazyListScope.sessionItems(
    roots: List<SessionRow>,
    store: SessionStore,
    scope: CoroutineScope,
    onClose: () -> Unit,
    sessionsByParent: Map<String, List<SessionRow>>,
    hiddenIds: Set<String>,
    collapsed: SnapshotStateMap<String, Boolean>,
    openPath: HashSet<String>,
) {
    val rows = expandedRows(roots, sessionsByParent, hiddenIds, collapsed, openPath)
    // Current and pinned ids are collected inside each item, so a row updates when they change
    // without the list being rebuilt.
    items(rows.size, SessionItemKey({ "s:" + it.first.sessionId }, rows), SessionItemType({ "session" }, rows)) { index ->
        val current = store.currentSessionId.collectAsStateWithLifecycle()
        val pins = store.pinnedSessionIds.collectAsStateWithLifecycle()
        SessionItemContent(rows, store, scope, onClose, sessionsByParent, openPath, current, collapsed, pins)(this, index)
    }
}

/** [roots] in order, each followed by its expanded descendants, paired with their depth. */
private fun expandedRows(
    roots: List<SessionRow>,
    sessionsByParent: Map<String, List<SessionRow>>,
    hiddenIds: Set<String>,
    collapsed: SnapshotStateMap<String, Boolean>,
    openPath: Set<String>,
): List<Pair<SessionRow, Int>> {
    // Depth-first, with each parent before its children: with A expanded holding B, and B
    // collapsed holding C, the result is [(A,0), (B,1)].
    val rows = ArrayList<Pair<SessionRow, Int>>()
    val seen = HashSet<String>()
    fun add(row: SessionRow, depth: Int) {
        // A parent cycle would otherwise nest forever.
        if (!seen.add(row.sessionId)) return
        rows += row to depth
        if (isExpanded(collapsed, openPath, row.sessionId)) {
            // Hidden children are skipped along with their whole subtree.
            sessionsByParent[row.sessionId].orEmpty().filter { it.sessionId !in hiddenIds }.forEach { add(it, depth + 1) }
        }
    }
    roots.forEach { add(it, 0) }
    return rows
}

/** A row's children show when the user expanded it, or, until the user says otherwise, while it
 *  is an ancestor of the open session. */
internal fun isExpanded(collapsed: SnapshotStateMap<String, Boolean>, openPath: Set<String>, sessionId: String): Boolean =
    collapsed[sessionId]?.not() ?: (sessionId in openPath)

/** Flips whether [sessionId]'s children show; the choice then outranks the open path. */
internal fun toggleChildren(collapsed: SnapshotStateMap<String, Boolean>, openPath: Set<String>, sessionId: String) {
    // Storing the current expanded state as the collapsed value flips it: a session on the open
    // path with no entry is expanded, so it gets true and collapses.
    collapsed[sessionId] = isExpanded(collapsed, openPath, sessionId)
}

/**
 * Sessions in display order: by last update, or in the manual order the harness keeps (workspace by
 * workspace, each in its own order; sessions outside every workspace after them, as listed).
 */
private fun orderSessions(sessions: List<SessionRow>, workspaces: List<WorkspaceRow>, sort: String): List<SessionRow> {
    // Newest update first; the sort is stable, so equal times keep their order.
    if (sort == SORT_UPDATED) return sessions.sortedByDescending { it.updatedAt }
    val rank = HashMap<String, Int>()
    // Ranks follow first appearance across the workspaces in order, and getOrPut keeps the first
    // rank for a session in two workspaces: [x, y] then [z, x] gives x 0, y 1, z 2.
    workspaces.forEach { ws -> ws.sessionIds.forEach { id -> rank.getOrPut(id) { rank.size } } }
    // Sessions in no workspace share Int.MAX_VALUE and, because the sort is stable, stay in the
    // order given.
    return sessions.sortedBy { rank[it.sessionId] ?: Int.MAX_VALUE }
}

/** Workspaces by their latest activity when sorting by update, else in the harness's order. */
private fun orderWorkspaces(workspaces: List<WorkspaceRow>, sessions: List<SessionRow>, sort: String): List<WorkspaceRow> {
    // Manual sort keeps the workspaces exactly as the store holds them.
    if (sort != SORT_UPDATED) return workspaces
    val updated = sessions.associate { it.sessionId to it.updatedAt }
    // Each workspace sorts by the later of its own update time and its newest member session;
    // unknown members and empty workspaces count as 0.
    return workspaces.sortedByDescending { ws ->
        maxOf(ws.updatedAtEpoch, ws.sessionIds.maxOfOrNull { updated[it] ?: 0L } ?: 0L)
    }
}

/** The workspace a search hit belongs to, by title or folder name; the home label when none. */
private fun workspaceLabelOf(row: SessionRow, workspaces: List<WorkspaceRow>, homeLabel: String): String {
    // A session in several workspaces is labelled by the first one listed.
    val ws = workspaces.firstOrNull { row.sessionId in it.sessionIds }
    return ws?.let { workspaceLabel(it) } ?: homeLabel
}

/** A workspace's title, or its folder's name when the title is blank. */
internal fun workspaceLabel(workspace: WorkspaceRow): String =
    workspace.title.takeIf { it.isNotBlank() }
        ?: workspace.path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\').ifBlank { workspace.path }

/**
 * A caption-style heading between the drawer's sections.
 */
@Composable
private fun SectionLabel(text: String, colors: DsColors) {
    Text(
        text,
        Modifier.padding(start = DsSpacing.xsmall, top = DsSpacing.small, bottom = DsSpacing.tiny),
        color = colors.labelCaption,
        style = DsType.caption11,
    )
}
