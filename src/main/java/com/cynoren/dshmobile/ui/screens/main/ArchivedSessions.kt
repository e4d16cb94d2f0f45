/*
 * Renders the archived-chats panel from the store's session, archived-id and workspace flows.
 * Sessions are kept only if their id is in the archived set, narrowed by a case-insensitive search
 * over title and cwd, and sorted newest first. Each row takes its folder from the workspace that
 * lists the session, with cwd as the fallback, and offers a Restore button that calls
 * unarchiveSession in a coroutine. A shared busy id and failed flag connect the button to the rest
 * of the panel: one disables every other Restore button, the other shows the error line.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.EmptyHero
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.relativeTime
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

import kotlinx.coroutines.launch

/**
 * Archived chats: a searchable list, newest first, with a Restore action per row.
 */
@Composable
internal fun ArchivedSessions(store: SessionStore) {
    val sessions by store.sessions.collectAsStateWithLifecycle()
    val archivedIds by store.archivedSessionIds.collectAsStateWithLifecycle()
    val workspaces by store.workspaces.collectAsStateWithLifecycle()
    var search by remember { mutableStateOf("") }
    // Holds the id of the session being restored, or null when idle; any non-null value disables
    // every Restore button, so at most one restore runs at a time.
    var busy by remember { mutableStateOf<String?>(null) }
    // Cleared when a restore starts and set to the negation of unarchiveSession's boolean result,
    // so it reflects only the latest attempt.
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val c = DsTheme.colors

    // Reload the sessions whenever the active host or the archived set changes.
    LaunchedEffect(store.activeHostKey, archivedIds) {
        store.refreshSessions()
    }

    ChatSearchField(search, { search = it })

    // Example: search "api" keeps a session titled "API keys" or one with cwd "/src/api", since
    // ignoreCase is true. A null title or cwd becomes "" and matches no non-blank search. A search
    // of only spaces counts as blank and keeps every archived session.
    val rows = sessions
        .filter { it.sessionId in archivedIds }
        .filter { s ->
            search.isBlank() ||
                ((s.title ?: "").contains(search, true) || (s.cwd ?: "").contains(search, true))
        }
        .sortedByDescending { it.updatedAt }

    // Placed before the empty check, so a failed restore is still reported when the list has no
    // rows.
    if (failed) {
        Text(
            stringResource(R.string.panel_failed),
            style = DsType.small13,
            color = c.error,
        )
    }

    // Returns early, skipping the count and the cards; the same message shows whether nothing is
    // archived or the search matched nothing.
    if (rows.isEmpty()) {
        EmptyHero(stringResource(R.string.archived_empty), null)
        return
    }

    // The count uses the filtered rows, so it follows the search text rather than the total
    // archived set.
    Text(stringResource(R.string.archived_count, rows.size), style = DsType.caption11, color = c.labelCaption, modifier = Modifier.padding(horizontal = DsSpacing.tiny))
    rows.forEach { s ->
        // The owning folder: the workspace whose session list holds this session; cwd is the fallback.
        val ws = workspaces.firstOrNull { s.sessionId in it.sessionIds }
        // Example: a workspace with a blank title and a session cwd of "/work/app/" gives the name
        // "app" through basenameOf; with no workspace and no cwd, the name is null.
        val folderName = ws?.title?.takeIf { it.isNotBlank() } ?: s.cwd?.let { basenameOf(it) }
        val folderPath = ws?.path ?: s.cwd
        // Only the row being restored shows the loading label.
        val restoring = busy == s.sessionId
        DsCard(verticalArrangement = Arrangement.spacedBy(DsSpacing.xsmall)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    s.title?.takeIf { it.isNotBlank() } ?: s.sessionId,
                    style = DsType.std14Strong,
                    color = c.labelPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(DsSpacing.small))
                Text(relativeTime(s.updatedAt), style = DsType.caption11, color = c.labelCaption, maxLines = 1)
            }

            if (folderName != null || folderPath != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(FeatherIcons.folder, contentDescription = null, tint = c.labelTertiary, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(DsSpacing.xsmall))
                    Column(modifier = Modifier.weight(1f)) {
                        if (folderName != null) {
                            Text(folderName, style = DsType.small13, color = c.labelSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The path line is skipped when it equals the name, so the same text is
                        // not printed twice.
                        folderPath?.takeIf { it != folderName }?.let {
                            Text(technicalDisplay(it), style = DsType.caption11, color = c.labelCaption, softWrap = true)
                        }
                    }
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.End) {
                DsButton(
                    if (restoring) stringResource(R.string.common_loading) else stringResource(R.string.archived_restore),
                    onClick = {
                        busy = s.sessionId; failed = false
                        scope.launch {
                            // The finally clears busy even if unarchiveSession throws, so the
                            // buttons re-enable. In that case failed is not assigned and stays
                            // false, and the exception still leaves the coroutine.
                            try {
                                failed = !store.unarchiveSession(s.sessionId)
                            } finally {
                                busy = null
                            }
                        }
                    },
                    enabled = busy == null,
                    variant = DsButtonVariant.Outline,
                    size = DsButtonSize.Small,
                )
            }
        }
    }
}

/** The folder name to show for a chat row: the last path segment. */
private fun basenameOf(path: String): String {
    // Trailing separators are stripped first, so "C:\proj\" gives "proj". Both '/' and '\' are
    // treated as separators. For "/" the result is blank, so the original path is returned.
    val trimmed = path.trimEnd('/', '\\')
    return trimmed.substringAfterLast('/').substringAfterLast('\\').ifBlank { path }
}
