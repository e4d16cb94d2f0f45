/*
 * Composes the workspace panel's body around a PanelState that it both reads and writes. The
 * current directory and its listing, the preview tabs and their selected index, the section number
 * and the error all live there. listDirectory, preview and browse are the calls that change them.
 * File-change streams from the host's mux feed state.onWorkspaceChange: first one stream per
 * previewed path, then, once the gateway rejects those arguments, one stream for the whole scope.
 * Links opened inside previews are routed through composition locals, and a held file reaches
 * FileHoldMenu through a separate held pair drawn outside the panel column.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.RemoteStreamException
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsDropdown
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.DsMenuItem
import com.cynoren.dshmobile.ui.components.DsPill
import com.cynoren.dshmobile.ui.components.DsSegment
import com.cynoren.dshmobile.ui.components.DsSegmented
import com.cynoren.dshmobile.ui.components.EmptyHero
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.LocalFileOpener
import com.cynoren.dshmobile.ui.components.LocalFolderOpener
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.util.concurrent.CancellationException

// Draws the file browser, the preview tabs and the terminal section of a workspace panel,
// and keeps change watchers running for the previewed files.
@Composable
fun WorkspacePanelBody(store: SessionStore, state: PanelState, modifier: Modifier = Modifier, onHold: ((String, Boolean) -> Unit)? = null) {
    // Runs the project-opening work started from a folder's menu, and is also handed to
    // listDirectory.
    val scope = rememberCoroutineScope()
    // Passed on to listDirectory and to normalize.
    val context = LocalContext.current
    // key.host picks the mux and the store calls, key.sessionId scopes the file watches, and
    // key.cwd goes into the workspace session record.
    val key = state.key
    // Keying on `listing == null` re-runs this effect whenever the listing is cleared. The inner
    // check then skips the request if a listing already exists for the directory.
    LaunchedEffect(key, state.directory, state.listing == null) { if (state.listing == null) listDirectory(state, scope, store, key, context, state.directory) }

    // The path and directory flag of the entry whose hold menu is shown, or null when none is.
    var held by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // getOrNull makes this null when there are no previews or the stored index points past them;
    // links then open unchanged.
    val activePath = state.previews.getOrNull(state.selectedPreview)?.path

    // With no mux for the host, neither kind of watch below is started.
    val mux = store.muxForHost(key.host)
    // distinct gives one stream per file even when two tabs show the same path.
    val watchedPaths = state.previews.map { it.path }.distinct()
    // Keyed on key and mux, so a new session or connection retries per-path watches before falling
    // back again.
    var workspaceWide by remember(key, mux) { mutableStateOf(false) }
    // One watch per previewed file; a gateway that rejects the per-path arguments gets a single workspace-wide watch instead.
    if (mux != null && !workspaceWide) {
        // One effect per distinct previewed path, so a preview of a new file starts its watch on
        // the next composition.
        for (path in watchedPaths) {
            // Keying by path keeps each watch attached to its file when previews are reordered.
            // Closing the last preview of a path cancels only that path's stream.
            key(path) {
                // The effect restarts, with a fresh stream, when the session key, the mux or the
                // path changes.
                LaunchedEffect(key, mux, path) {
                    try {
                        // The stream runs until it is cancelled or fails, and every change it
                        // emits goes to state.onWorkspaceChange.
                        mux.openStream("workspaceFiles/changes", buildJsonObject {
                            // The session id serves as the workspace file scope.
                            put("workspaceFileScopeId", JsonPrimitive(key.sessionId))
                            put("path", JsonPrimitive(path))
                        }).collect { change -> state.onWorkspaceChange(change) }
                    } catch (e: CancellationException) {
                        // Rethrown so that leaving composition or changing a key really stops the
                        // coroutine. Otherwise the catch-all below would swallow the cancellation.
                        throw e
                    } catch (e: RemoteStreamException) {
                        // Only this error code switches to the single workspace-wide watch.
                        // Setting the flag drops every per-path effect from composition, which
                        // cancels those streams. Any other stream error leaves the per-path
                        // watches in place.
                        if (e.error.code == "gateway/arguments-invalid") workspaceWide = true
                    } catch (e: Exception) {
                        // Other stream failures just end the watch.
                    }
                }
            }
        }
    }
    // Entered only after a per-path stream failed with gateway/arguments-invalid; until then this
    // branch is skipped.
    if (mux != null && workspaceWide) {
        LaunchedEffect(key, mux) {
            try {
                // The fallback watch sends only the scope id, with no path, so it covers the whole
                // workspace.
                mux.openStream("workspaceFiles/changes", buildJsonObject {
                    put("workspaceFileScopeId", JsonPrimitive(key.sessionId))
                }).collect { change -> state.onWorkspaceChange(change) }
            } catch (e: CancellationException) {
                // Rethrown here too, so leaving composition really stops this coroutine.
                throw e
            } catch (e: Exception) {
                // Other stream failures just end the watch.
            }
        }
    }

    // Links resolve against the folder of the active preview. With active "docs/a.md" and link
    // "img/b.png", the result is "docs/img/b.png". A link starting with "/" or an active file with
    // no '/' in its path keeps the link unchanged.
    val onOpenFile = remember(state, activePath) {
        { link: String ->
            val base = activePath?.substringBeforeLast('/', "").orEmpty()
            state.preview(if (base.isEmpty() || link.startsWith("/")) link else "$base/$link")
        }
    }
    val onOpenFolder = remember(state, activePath) {
        { link: String ->
            val base = activePath?.substringBeforeLast('/', "").orEmpty()
            state.browse(if (base.isEmpty() || link.startsWith("/")) link else "$base/$link")
        }
    }
    // Nested previews read these locals so links inside a document open relative to that document.
    CompositionLocalProvider(LocalFileOpener provides onOpenFile, LocalFolderOpener provides onOpenFolder) {
    // The column takes the caller's modifier plus horizontal padding, and the selected section
    // below fills it.
    Column(modifier = modifier.padding(horizontal = DsSpacing.medium), verticalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
        val colors = DsTheme.colors
        // Segment ids must stay numeric strings. onSelect parses them back into the int held by
        // state.section, which the `when` below matches on.
        DsSegmented(
            listOf(
                DsSegment("0", stringResource(R.string.panel_files)),
                DsSegment("1", stringResource(R.string.panel_preview) + state.previews.size.takeIf { it > 0 }?.let { " · $it" }.orEmpty()),
                DsSegment("2", stringResource(R.string.panel_terminal)),
            ),
            selected = state.section.toString(),
            onSelect = { state.section = it.toInt() },
            modifier = Modifier.fillMaxWidth(),
            role = Role.Tab,
            equalWidth = true,
        )

        // Only sections 0, 1 and 2 are drawn; any other value shows just the tabs.
        when (state.section) {
            0 -> {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DsSpacing.xsmall)) {
                    // Root and Parent are disabled at the root and while a request runs.
                    DsButton(
                        text = stringResource(R.string.panel_root),
                        onClick = { listDirectory(state, scope, store, key, context, ".") },
                        enabled = !state.busy && state.directory != ".",
                        variant = DsButtonVariant.Outline,
                        size = DsButtonSize.Small,
                        icon = FeatherIcons.folder,
                    )
                    // Parent drops the last segment: a/b gives a, a gives "." because it has no
                    // slash, and /a gives an empty string that becomes ".".
                    DsButton(
                        text = stringResource(R.string.panel_parent),
                        onClick = {
                            val parent = state.directory.substringBeforeLast('/', ".")
                            listDirectory(state, scope, store, key, context, parent.ifEmpty { "." })
                        },
                        enabled = !state.busy && state.directory != ".",
                        variant = DsButtonVariant.Outline,
                        size = DsButtonSize.Small,
                        icon = FeatherIcons.cornerLeftUp,
                    )
                    // Pushes the refresh button to the row's end.
                    Spacer(Modifier.weight(1f))
                    // Lists the current directory again in place.
                    DsIconButton(
                        icon = FeatherIcons.refreshCw,
                        contentDescription = stringResource(R.string.common_retry),
                        onClick = { listDirectory(state, scope, store, key, context, state.directory) },
                        enabled = !state.busy,
                    )
                }
                // The root is stored as "." but shown as "/".
                Text(technicalDisplay(state.directory.takeIf { it != "." } ?: "/"), color = colors.labelCaption, softWrap = true, style = DsType.caption11)
                // The progress bar, the error and the truncation note are independent, so more
                // than one can show at once.
                if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = colors.accent, trackColor = colors.borderL1)
                // state.error is shown here, including a failure from the open-project menu below.
                state.error?.let { Text(it, color = colors.error, style = DsType.small13) }
                if (state.listing?.truncated == true) Text(stringResource(R.string.panel_truncated), color = colors.warnLabel, style = DsType.caption11)
                // Directories sort first because false orders before true. Names then compare
                // case-insensitively.
                val entries = state.listing?.entries.orEmpty().sortedWith(compareBy({ it.type != "directory" }, { it.name.lowercase() }))
                // The empty-folder note only appears once a listing has loaded without error and
                // no request is running. This keeps it from flashing during a reload.
                if (!state.busy && state.listing != null && entries.isEmpty() && state.error == null) {
                    Text(stringResource(R.string.panel_empty_folder), color = colors.labelTertiary, style = DsType.std14, modifier = Modifier.padding(DsSpacing.medium))
                }
                // Each directory keeps its own scroll state, so going back to a folder restores
                // its position.
                val listState = state.directoryScroll.getOrPut(state.directory) { LazyListState() }
                // weight(1f) lets the list take the space left below the toolbar and the notes.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny),
                ) {
                    // Rows are keyed by name so each row's remembered menu state follows its entry
                    // when the sorted order changes.
                    items(entries.size, key = { entries[it].name }) { index ->
                        val entry = entries[index]
                        var menuOpen by remember { mutableStateOf(false) }
                        Box {
                            // A tap lists a directory or previews a file; a long press sets this
                            // row's flag, which opens the dropdown drawn in the same Box.
                            DashboardCard(
                                modifier = Modifier.combinedClickable(
                                    onClick = {
                                        if (entry.type == "directory") listDirectory(state, scope, store, key, context, entry.path)
                                        else state.preview(entry.path)
                                    },
                                    onLongClick = { menuOpen = true },
                                ),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
                                    Text(entry.name, modifier = Modifier.weight(1f), color = colors.labelNormal, style = DsType.monoUi, maxLines = 1)
                                    // Entries with no size, such as directories, show their type
                                    // instead.
                                    Text(entry.size?.let { occupiedStorage(it) } ?: entry.type, color = colors.labelTertiary, style = DsType.caption11)
                                }
                            }
                            DsDropdown(
                                open = menuOpen,
                                onDismiss = { menuOpen = false },
                                minWidth = 0.dp,
                            ) {
                                if (entry.type == "directory") {
                                    // Access lists the directory in the browser, the same as
                                    // tapping it.
                                    DsMenuItem(stringResource(R.string.common_access), FeatherIcons.folder) {
                                        menuOpen = false
                                        listDirectory(state, scope, store, key, context, entry.path)
                                    }
                                    DsMenuItem(stringResource(R.string.panel_open_project), FeatherIcons.externalLink) {
                                        menuOpen = false
                                        // The project is opened before the session record is
                                        // written and the list is refreshed. A failure at any step
                                        // skips the rest and is shown as the panel error, while
                                        // cancellation is still rethrown.
                                        scope.launch {
                                            try {
                                                store.openWorkspace(key.host, entry.path)
                                                // The session record gets the host, the session id,
                                                // the cwd and the chosen folder's path.
                                                store.upsertWorkspaceSession(key.host, key.sessionId, key.cwd, entry.path)
                                                store.refreshWorkspaces(key.host)
                                            } catch (e: Exception) {
                                                if (e is CancellationException) throw e
                                                // The message from normalize(e, context) becomes the
                                                // panel error shown under the toolbar.
                                                state.error = normalize(e, context).message
                                            }
                                        }
                                    }
                                } else {
                                    // Same as tapping the file: the path goes to state.preview.
                                    DsMenuItem(stringResource(R.string.panel_preview), FeatherIcons.eye) {
                                        menuOpen = false
                                        state.preview(entry.path)
                                    }
                                    DsMenuItem(stringResource(R.string.panel_content_search), FeatherIcons.fileSearch) {
                                        menuOpen = false
                                        // Opens the hold menu below for this path as a file, since
                                        // the second value is the directory flag.
                                        held = entry.path to false
                                    }
                                }
                            }
                        }
                    }
                }
            }
            1 -> {
                // With no previews, the tabs row and the document are skipped, which also keeps
                // the index clamp below safe from an empty list.
                if (state.previews.isEmpty()) {
                    EmptyHero(stringResource(R.string.panel_preview_empty), stringResource(R.string.panel_preview_hint))
                } else {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(DsSpacing.xsmall),
                        verticalAlignment = Alignment.Top,
                    ) {
                        state.previews.forEachIndexed { index, tab ->
                            DsPill(
                                text = technicalDisplay(tab.path.substringAfterLast('/').substringAfterLast('\\')),
                                accent = index == state.selectedPreview,
                                onClick = { state.selectedPreview = index },
                            )
                        }
                    }
                    // The stored index can point past the end after a tab is removed, so it is
                    // clamped. The else branch guarantees the list is non-empty, so lastIndex is
                    // at least 0.
                    val selected = state.selectedPreview.coerceIn(0, state.previews.lastIndex)
                    // Read with the clamped index, so a stale selectedPreview shows the last tab
                    // instead of throwing.
                    val tab = state.previews[selected]
                    // Keying by tab discards DocumentPreview's internal state when a different tab
                    // is shown, instead of reusing it for the new file.
                    key(tab) {
                        // onRemove drops the tab at the clamped index and moves the selection one
                        // left, floored at 0: removing tab 2 selects 1, and removing tab 0 keeps
                        // 0. onBrowse removes the tab by equality, moves the selection the same
                        // way, then browses its path.
                        DocumentPreview(
                            store = store,
                            key = key,
                            tab = tab,
                            modifier = Modifier.weight(1f),
                            onRemove = {
                                state.previews.removeAt(selected)
                                state.selectedPreview = (selected - 1).coerceAtLeast(0)
                            },
                            onBrowse = {
                                state.previews.remove(tab)
                                state.selectedPreview = (selected - 1).coerceAtLeast(0)
                                state.browse(tab.path)
                            },
                        )
                    }
                }
            }
            // The terminal section takes the remaining height and works from the same store and
            // state.
            2 -> TerminalPanel(store, state, modifier = Modifier.weight(1f))
        }
    }
    }

    // Drawn after the provider and column, so the menu is outside the panel layout and survives
    // section changes.
    held?.let { (path, isDirectory) ->
        FileHoldMenu(path, isDirectory, onHold = onHold, onDismiss = { held = null })
    }
}
