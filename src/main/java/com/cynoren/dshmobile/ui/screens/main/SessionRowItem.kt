/*
 * Draws one drawer row and owns its hold menu and dialogs. The row shows a state dot, the title
 * with an optional second line, a pin mark, and either the children toggle or the last update
 * time. Local flags track whether the menu, the rename dialog or the archive confirmation is open.
 * Each menu action launches its store call in the caller's scope. Archiving passes archiveBusy
 * along, and a busy outcome placed there opens a confirmation dialog.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.data.ArchiveOutcome
import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.HoldAction
import com.cynoren.dshmobile.ui.components.HoldMenu
import com.cynoren.dshmobile.ui.components.StateDot
import com.cynoren.dshmobile.ui.components.StateDotState
import com.cynoren.dshmobile.ui.components.clickableWithHold
import com.cynoren.dshmobile.ui.components.relativeTime
import com.cynoren.dshmobile.ui.components.rememberCopier
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One session in the drawer. A tap opens it and closes the drawer; a hold opens the session
 * actions (rename, pin, fork, archive or restore, copy id). Rows with children carry a toggle that
 * shows or hides them; search hits show their workspace and matching snippet under the title.
 */
@Composable
internal fun SessionRowItem(
    row: SessionRow,
    store: SessionStore,
    scope: CoroutineScope,
    onClose: () -> Unit,
    isActive: Boolean = false,
    isSearch: Boolean = false,
    depth: Int = 0,
    childCount: Int = 0,
    isExpanded: Boolean = false,
    onToggleExpand: () -> Unit = {},
    /** Null when the harness keeps no pins: the pin action is then not offered. */
    isPinned: Boolean? = null,
    subtitle: String? = null,
) {
    val c = DsTheme.colors
    // Archived status comes from the store's flow, not from row, so the menu switches between
    // archive and restore as soon as the store updates.
    val archivedIds by store.archivedSessionIds.collectAsStateWithLifecycle()
    val archived = row.sessionId in archivedIds
    var menuOpen by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // Holds the busy outcome while the confirmation is up; null means no dialog is shown.
    val archiveBusy = remember { mutableStateOf<ArchiveOutcome.Busy?>(null) }
    val copy = rememberCopier()
    // A null or blank title falls back to the new-session label, which also labels the hold menu.
    val title = row.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.chatlist_new_session)

    // The indent grows by one DsSpacing.medium per level, so depth 2 indents twice as far; padding
    // comes before clip and background, so the highlight starts at the indented edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = DsSpacing.medium * depth)
            .clip(DsShapes.row)
            .background(if (isActive) c.sidebarNavActive else Color.Transparent)
            .clickableWithHold(stringResource(R.string.hold_session_actions), { menuOpen = true }) {
                // Opening is awaited before onClose, so the drawer closes only after openSession
                // returns.
                scope.launch {
                    store.openSession(row.sessionId)
                    onClose()
                }
            }
            .padding(horizontal = DsSpacing.small, vertical = DsSpacing.xsmall),
        horizontalArrangement = Arrangement.spacedBy(DsSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Warning is checked before running, so a session waiting on the user shows the warning
        // dot even while it runs.
        StateDot(
            when {
                row.pendingInteraction != null -> StateDotState.Warning
                row.running -> StateDotState.Running
                else -> StateDotState.Idle
            },
            8.dp,
        )
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (isActive) c.labelPrimary else c.labelSecondary,
                style = if (isActive) DsType.std14Strong else DsType.std14,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // In search results the snippet replaces the needs-action line; a blank snippet falls
            // back to that line.
            if (isSearch && !subtitle.isNullOrBlank()) {
                Text(subtitle, color = c.labelCaption, style = DsType.caption11, maxLines = 2, overflow = TextOverflow.Ellipsis)
            } else if (row.pendingInteraction != null) {
                Text(stringResource(R.string.chatlist_needs_action), color = c.warnText, style = DsType.caption11)
            }
        }
        // Only true draws the mark; null and false look the same here but differ in the menu.
        if (isPinned == true) {
            Icon(Icons.Filled.PushPin, stringResource(R.string.chatlist_pinned), Modifier.size(12.dp), tint = c.labelTertiary)
        }
        // Rows with children show the count toggle in place of the update time.
        if (childCount > 0) {
            // The children toggle: their count and a chevron that points down while they show.
            Row(
                Modifier
                    .clip(DsShapes.pill)
                    .clickable(onClickLabel = stringResource(R.string.chatlist_subagents), onClick = onToggleExpand)
                    .padding(horizontal = DsSpacing.xsmall, vertical = DsSpacing.tiny),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(childCount.toString(), color = c.labelCaption, style = DsType.caption11)
                // The content description follows the same expanded state as the rotation, for
                // screen readers.
                Icon(
                    FeatherIcons.chevronRight,
                    stringResource(if (isExpanded) R.string.ux_b_expanded else R.string.ux_b_collapsed),
                    Modifier.size(12.dp).rotate(if (isExpanded) 90f else 0f),
                    tint = c.labelTertiary,
                )
            }
        } else {
            Text(relativeTime(row.updatedAt), color = c.labelCaption, style = DsType.caption11, maxLines = 1)
        }
    }

    if (menuOpen) {
        val pinned = isPinned
        val actions = buildList {
            // Rename only opens the dialog; the rename itself runs from the dialog's confirm.
            add(HoldAction(stringResource(R.string.chatlist_session_rename), FeatherIcons.edit3) { renaming = true })
            // A null isPinned leaves the pin action out; otherwise the action sends the opposite
            // of the current value, so a tap toggles it.
            if (pinned != null) {
                add(
                    HoldAction(
                        stringResource(if (pinned) R.string.chatlist_session_unpin else R.string.chatlist_session_pin),
                        Icons.Filled.PushPin,
                    ) { scope.launch { setSessionPinned(store, row, !pinned) } },
                )
            }
            add(
                HoldAction(stringResource(R.string.chatlist_session_fork), FeatherIcons.gitBranch) {
                    // onClose runs only when forkSession returns non-null, so a fork with no
                    // result leaves the drawer open.
                    scope.launch {
                        // The fork opens as the current session.
                        if (store.forkSession(row.sessionId) != null) onClose()
                    }
                },
            )
            // Only one of restore and the danger-styled archive is offered, chosen by the store's
            // archived set.
            if (archived) {
                add(HoldAction(stringResource(R.string.archived_restore), FeatherIcons.refreshCw) { scope.launch { store.unarchiveSession(row.sessionId) } })
            } else {
                add(
                    HoldAction(stringResource(R.string.chatlist_session_archive), FeatherIcons.archive, danger = true) {
                        // The holder lets archiveSessionAndShowBusy hand back a busy outcome,
                        // which opens the confirmation dialog at the end of this function.
                        scope.launch { archiveSessionAndShowBusy(store, row, archiveBusy) }
                    },
                )
            }
            // Copies the raw session id, not the title.
            add(HoldAction(stringResource(R.string.chatlist_session_copy_id), Icons.Filled.ContentCopy) { copy(row.sessionId) })
        }
        // onDismiss only clears menuOpen; rename and archive keep their own flags, so their
        // dialogs outlive the menu.
        HoldMenu(onDismiss = { menuOpen = false }, actions = actions, clipLabel = title)
    }
    // The dialog starts from the raw title, empty when there is none, not from the fallback label.
    if (renaming) {
        RenameDialog(
            initial = row.title.orEmpty(),
            title = stringResource(R.string.chatlist_session_rename),
            onDismiss = { renaming = false },
            onConfirm = { name ->
                renaming = false
                scope.launch { renameSessionItem(store, row, name) }
            },
        )
    }
    // A running session is only archived after the user confirms; archiving then stops it.
    archiveBusy.value?.let { busy ->
        ArchiveBusyDialog(
            busy,
            onDismiss = { archiveBusy.value = null },
            onConfirm = {
                archiveBusy.value = null
                scope.launch { archiveBusySession(store, busy) }
            },
        )
    }
}
