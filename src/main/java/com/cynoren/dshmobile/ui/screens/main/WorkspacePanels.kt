/*
 * Builds the workspace panel of a session as a full-screen dialog with three sections: a file
 * browser, document preview tabs and a terminal. All screen state lives in the shared PanelState:
 * the current directory and its listing, busy and error flags, the open preview tabs and which one
 * is selected. listDirectory fetches listings over RPC and can turn a file request into a preview.
 * Change streams for the previewed files run while the body is composed, and invalidate clears a
 * preview's cached content. DocumentPreview reloads any tab whose stat has been cleared and picks
 * a renderer from the file extension.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.resolvePreviewReference
import com.cynoren.dshmobile.core.wire.RemoteStreamException
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.dto.WorkspaceFileWatchFrame
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.DsPill
import com.cynoren.dshmobile.ui.components.DsSegment
import com.cynoren.dshmobile.ui.components.DsSegmented
import com.cynoren.dshmobile.ui.components.EmptyHero
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.components.LocalFileOpener
import com.cynoren.dshmobile.ui.components.LocalFolderOpener
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Unwraps an RPC result: Ok yields its value, and Err throws an IllegalStateException whose
 * message is "code: message". Callers such as listDirectory and openOnHost catch it and show that
 * message.
 */
fun <T> RpcResult<out T>.requireValue(): T = when (this) {
    is RpcResult.Ok -> value
    is RpcResult.Err -> error("${error.code}: ${error.message}")
}

/**
 * Full-screen dialog showing the workspace panel of the session [state] belongs to: its files,
 * previews and terminal ([WorkspacePanelBody]).
 */
@Composable
fun WorkspacePanels(
    store: SessionStore,
    state: PanelState,
    onDismiss: () -> Unit,
    onMention: ((String, Boolean) -> Unit)? = null,
) {
    val colors = DsTheme.colors
    val sessions by store.sessions.collectAsStateWithLifecycle()
    // Looks up the live session row on each emission. If the session is missing or has no cwd, the
    // placeholder text is shown instead of the panel body.
    val row = sessions.firstOrNull { it.sessionId == state.key.sessionId }
    val cwd = row?.cwd

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = colors.bgBase) {
            Column(Modifier.fillMaxSize().background(colors.bgBase)) {
                Row(Modifier.fillMaxWidth().padding(DsSpacing.small), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.panel_workspace), Modifier.weight(1f).padding(start = DsSpacing.small), color = colors.labelPrimary, style = DsType.std14Strong)
                    DsIconButton(Icons.Filled.Close, stringResource(R.string.common_close), onClick = onDismiss)
                }
                if (cwd == null) {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Sin cwd de sesión", color = colors.textMuted)
                    }
                } else {
                    WorkspacePanelBody(store, state, Modifier.fillMaxSize(), onHold = onMention)
                }
            }
        }
    }
}

// Draws the file browser, the preview tabs and the terminal section of a workspace panel,
// and keeps change watchers running for the previewed files.
@Composable
fun WorkspacePanelBody(store: SessionStore, state: PanelState, modifier: Modifier = Modifier, onHold: ((String, Boolean) -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val key = state.key
    // The keys include whether the listing is null, so the effect runs again whenever the listing
    // is cleared or the directory changes. For example, after a not-directory reply sets the
    // directory to the parent and clears the listing, the parent gets listed.
    LaunchedEffect(key, state.directory, state.listing == null) { if (state.listing == null) listDirectory(state, scope, store, key, context, state.directory) }

    val held = remember { mutableStateOf<HeldEntry?>(null) }
    // getOrNull gives null when selectedPreview is out of range or there are no previews, so
    // relative links then stay as they are.
    val activePath = state.previews.getOrNull(state.selectedPreview)?.path

    val mux = store.muxForHost(key.host)
    // distinct ensures a path open in several tabs gets only one watcher, and gives each key(path)
    // block below a unique key.
    val watchedPaths = state.previews.map { it.path }.distinct()
    // Starts false and resets when the session key or the mux changes, so a new connection tries
    // per-path watches again.
    var workspaceWide by remember(key, mux) { mutableStateOf(false) }
    // One watch per previewed file; a gateway that rejects the per-path arguments gets a single workspace-wide watch instead.
    if (mux != null && !workspaceWide) {
        for (path in watchedPaths) {
            key(path) {
                // Each watcher lives inside its key(path) block. When a path leaves the previews,
                // that block leaves composition and its stream collection is cancelled.
                LaunchedEffect(key, mux, path) {
                    try {
                        mux.openStream("workspaceFiles/changes", buildJsonObject {
                            put("workspaceFileScopeId", JsonPrimitive(key.sessionId))
                            put("path", JsonPrimitive(path))
                        }).collect(PanelPathWatchCollector(state))
                    } catch (e: CancellationException) {
                        // Rethrowing keeps the cancellation of a leaving path or a closed panel
                        // from being swallowed by the broad catch below.
                        throw e
                    } catch (e: RemoteStreamException) {
                        // Setting the flag removes the per-path loop from composition, which
                        // cancels those watches, and starts the single workspace-wide effect
                        // below.
                        if (e.error.code == "gateway/arguments-invalid") workspaceWide = true
                    } catch (e: Exception) {
                        // Other stream failures just end the watch.
                    }
                }
            }
        }
    }
    if (mux != null && workspaceWide) {
        // Only the session's scope id is sent, so this one stream covers every file. The
        // state-level collector receives all of its frames.
        LaunchedEffect(key, mux) {
            try {
                mux.openStream("workspaceFiles/changes", buildJsonObject {
                    put("workspaceFileScopeId", JsonPrimitive(key.sessionId))
                }).collect(PanelWorkspaceWatchCollector(state))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other stream failures just end the watch.
            }
        }
    }

    // Resolves a link against the folder of the active preview. With activePath "docs/guide.md",
    // "img/a.png" becomes "docs/img/a.png". A link starting with "/" is kept as is, and a preview
    // at the root ("README.md") gives an empty base, so the link is unchanged.
    val onOpenFile = remember(state, activePath) {
        { link: String ->
            val base = activePath?.substringBeforeLast('/', "").orEmpty()
            state.preview(if (base.isEmpty() || link.startsWith("/")) link else "$base/$link")
        }
    }
    // Resolves folder links the same way as onOpenFile, then shows the folder in the browser
    // instead of opening a preview.
    val onOpenFolder = remember(state, activePath) {
        { link: String ->
            val base = activePath?.substringBeforeLast('/', "").orEmpty()
            state.browse(if (base.isEmpty() || link.startsWith("/")) link else "$base/$link")
        }
    }
    // Descendants that render documents read these locals, so links clicked inside a preview open
    // as a tab or a folder in this panel.
    CompositionLocalProvider(LocalFileOpener provides onOpenFile, LocalFolderOpener provides onOpenFolder) {
    Column(modifier = modifier.padding(horizontal = DsSpacing.medium), verticalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
        val colors = DsTheme.colors
        // Segment ids "0", "1" and "2" are the string form of state.section. The preview label
        // gets a count only when tabs exist, for example "Preview · 3".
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

        when (state.section) {
            0 -> {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DsSpacing.xsmall)) {
                    // Lists ".", the workspace root. The button is disabled while a listing is in
                    // flight or when the root is already shown.
                    DsButton(
                        text = stringResource(R.string.panel_root),
                        onClick = { listDirectory(state, scope, store, key, context, ".") },
                        enabled = !state.busy && state.directory != ".",
                        variant = DsButtonVariant.Outline,
                        size = DsButtonSize.Small,
                        icon = FeatherIcons.folder,
                    )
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
                    Spacer(Modifier.weight(1f))
                    DsIconButton(
                        icon = FeatherIcons.refreshCw,
                        contentDescription = stringResource(R.string.common_retry),
                        onClick = { listDirectory(state, scope, store, key, context, state.directory) },
                        enabled = !state.busy,
                    )
                }
                // The root is stored as "." but shown as "/".
                Text(technicalDisplay(state.directory.takeIf { it != "." } ?: "/"), color = colors.labelCaption, softWrap = true, style = DsType.caption11)
                if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = colors.accent, trackColor = colors.borderL1)
                state.error?.let { Text(it, color = colors.error, style = DsType.small13) }
                if (state.listing?.truncated == true) Text(stringResource(R.string.panel_truncated), color = colors.warnLabel, style = DsType.caption11)
                // false sorts before true, so directories come first, then all entries in
                // case-insensitive name order.
                val entries = state.listing?.entries.orEmpty().sortedWith(compareBy({ it.type != "directory" }, { it.name.lowercase() }))
                // The empty-folder text appears only for a finished, error-free listing, never
                // during a load or after a failure.
                if (!state.busy && state.listing != null && entries.isEmpty() && state.error == null) {
                    Text(stringResource(R.string.panel_empty_folder), color = colors.labelTertiary, style = DsType.std14, modifier = Modifier.padding(DsSpacing.medium))
                }
                // Each directory keeps its own scroll position. getOrPut creates a fresh state on
                // the first visit and reuses it when the user comes back.
                val listState = state.directoryScroll.getOrPut(state.directory) { LazyListState() }
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny),
                ) {
                    // Rows are keyed by name so each row's remembered state follows its entry when
                    // the sorted order changes.
                    items(entries.size, key = { entries[it].name }) { index ->
                        WorkspaceEntryItemContent(entries, state, scope, store, key, context, held, colors)(this, index)
                    }
                }
            }
            1 -> {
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
                    // Clamps a stale selection; the list is non-empty here, so lastIndex is at
                    // least 0.
                    val selected = state.selectedPreview.coerceIn(0, state.previews.lastIndex)
                    val tab = state.previews[selected]
                    // Keying by the tab resets the preview's remembered state (host capability,
                    // decoded bitmap) when another tab is selected.
                    key(tab) {
                        DocumentPreview(
                            store = store,
                            key = key,
                            tab = tab,
                            modifier = Modifier.weight(1f),
                            onClose = {
                                state.previews.removeAt(selected)
                                state.selectedPreview = (selected - 1).coerceAtLeast(0)
                            },
                            onDirectory = {
                                state.previews.remove(tab)
                                state.selectedPreview = (selected - 1).coerceAtLeast(0)
                                state.browse(tab.path)
                            },
                        )
                    }
                }
            }
            // The terminal takes the remaining height of the column.
            2 -> TerminalPanel(store, state, modifier = Modifier.weight(1f))
        }
    }
    }

    // A long-pressed entry is kept in held; the menu shows while it is set, and dismissing clears
    // it.
    held.value?.let { (path, isDirectory) ->
        FileHoldMenu(path, isDirectory, onMention = onHold, onDismiss = { held.value = null })
    }
}

internal fun listDirectory(
    panel: PanelState,
    scope: CoroutineScope,
    store: SessionStore,
    key: ComposerKey,
    context: Context,
    requestedPath: String,
) {
    // Only one listing runs at a time; a request made while busy is dropped, not queued.
    if (panel.busy) return
    panel.busy = true
    panel.error = null
    scope.launch {
        try {
            val client = store.apiForHost(key.host)
                ?: error(context.getString(R.string.common_offline))
            when (val result = client.workspaceFileList(key.sessionId, requestedPath)) {
                is RpcResult.Ok -> {
                    // directory changes only after a successful reply, so a failed request leaves
                    // the previous folder shown.
                    panel.listing = result.value
                    panel.directory = requestedPath
                }
                is RpcResult.Err -> {
                    // A file path was requested: show its parent directory and open the file instead.
                    if (result.error.code == "workspace-file/not-directory") {
                        // "src/main.kt" shows "src", "main.kt" has no slash and shows ".", and
                        // "/main.kt" yields "", which becomes ".".
                        val parent = requestedPath.substringBeforeLast('/', missingDelimiterValue = ".")
                            .ifEmpty { "." }
                        panel.directory = parent
                        panel.listing = null
                        panel.open(requestedPath)
                    } else {
                        // Throws for every other error code, so the catch below puts the error
                        // message on the panel.
                        result.requireValue()
                    }
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            panel.error = exception.message
        } finally {
            // Runs on success, failure and cancellation alike, so the buttons never stay disabled.
            panel.busy = false
        }
    }
}

// Drops cached content of previews whose file was removed or changed version.
internal fun invalidate(panel: PanelState, message: JsonElement) {
    // A frame without a change does nothing. Only previews whose stat has the event's absolute
    // path are matched, so tabs without a stat are never touched.
    val frame = decodeFromJsonElement(
        WorkspaceFileWatchFrame.serializer(),
        message
    )
    frame.change?.let { event ->
        panel.previews.filter { it.stat?.absolutePath == event.absolutePath }.forEach { preview ->
            if (event.absent || preview.stat?.version != event.version) {
                preview.stat = null
                preview.bytes = null
                preview.text = null
            }
        }
    }
}

/**
 * With no reference the path is returned unchanged; otherwise resolvePreviewReference combines the
 * two.
 */
private fun resolve(reference: String?, relativePath: String): String =
    reference?.let { resolvePreviewReference(it, relativePath) } ?: relativePath

private fun openResolved(panel: PanelState, reference: String?, path: String) {
    panel.open(resolve(reference, path))
}

private fun browseResolved(panel: PanelState, reference: String?, path: String) {
    panel.browse(resolve(reference, path))
}

@Composable
private fun DocumentPreview(
    store: SessionStore,
    key: ComposerKey,
    tab: PreviewTab,
    modifier: Modifier,
    onClose: () -> Unit,
    onDirectory: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = DsTheme.colors
    // Whether the host can open workspace paths; the button stays hidden until this is known to be true.
    var canOpenOnHost by remember(key.host) { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(key.host) {
        val available = runCatching {
            val host = store.apiForHost(key.host) ?: return@runCatching false
            (host.sessionCanOpenWorkspacePath() as? RpcResult.Ok)?.value ?: false
        }.getOrDefault(false)
        canOpenOnHost = available
    }
    val openFailed = stringResource(R.string.panel_open_host_failed)
    // Lowercased with the root locale, so "Photo.JPG" gives "jpg". A name without a dot gives "",
    // which matches no renderer.
    val extension = tab.path.substringAfterLast('.', "").lowercase(Locale.ROOT)
    // Decides whether the file is loaded as bytes (images and PDFs) or as text.
    val previewable = extension in setOf("png", "jpg", "jpeg", "webp", "gif", "pdf")
    LaunchedEffect(tab) {
        loadDocumentPreview(
            tab = tab,
            scope = scope,
            store = store,
            key = key,
            context = context,
            onDirectory = onDirectory,
            binary = previewable,
        )
    }
    // Reload whenever the stat has been cleared, e.g. by the retry button.
    LaunchedEffect(tab.stat) {
        if (tab.stat != null) return@LaunchedEffect
        loadDocumentPreview(
            tab = tab,
            scope = scope,
            store = store,
            key = key,
            context = context,
            onDirectory = onDirectory,
            binary = previewable,
        )
    }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
        DsCard(verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = if (previewable) FeatherIcons.image else FeatherIcons.fileText,
                    contentDescription = null,
                    tint = colors.labelTertiary,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(DsSpacing.small))
                Column(Modifier.weight(1f)) {
                    // File name, then parent folder and size when they are known.
                    Text(technicalDisplay(tab.path.substringAfterLast('/').substringAfterLast('\\')), color = colors.labelPrimary, style = DsType.std14Strong)
                    // Backslashes become slashes before the folder is taken: "src\\a.kt" shows
                    // "src/". A bare name gives no folder, and listOfNotNull drops it.
                    val folder = tab.path.replace('\\', '/').substringBeforeLast('/', "")
                        .takeIf { it.isNotEmpty() }?.let { technicalDisplay("$it/") }
                    val size = tab.stat?.bytes?.let(::formatBytes)
                    val detail = listOfNotNull(folder, size).joinToString(" · ")
                    if (detail.isNotEmpty()) {
                        SelectionContainer { Text(detail, color = colors.labelTertiary, style = DsType.micro10) }
                    }
                }
                if (canOpenOnHost == true) {
                    DsIconButton(
                        icon = FeatherIcons.externalLink,
                        contentDescription = stringResource(R.string.panel_open_host),
                        onClick = {
                            scope.launch { openOnHost(store, key, tab, openFailed) }
                        },
                    )
                }
                // Clearing the stat triggers the reload effect keyed on tab.stat. Text and bytes
                // are cleared too, so stale content disappears at once.
                DsIconButton(
                    icon = FeatherIcons.refreshCw,
                    contentDescription = stringResource(R.string.common_retry),
                    enabled = !tab.busy,
                    onClick = {
                        tab.stat = null
                        tab.text = null
                        tab.bytes = null
                    },
                )
                DsIconButton(Icons.Filled.Close, stringResource(R.string.common_close), onClick = onClose)
            }
        }
        if (tab.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = colors.accent, trackColor = colors.borderL1)
        tab.error?.let { Text(it, color = colors.error, style = DsType.small13) }
        val bytes = tab.bytes
        val text = tab.text
        when {
            // PDF is checked before images because "pdf" is also in the previewable set and would
            // otherwise reach BitmapFactory.
            extension == "pdf" && bytes != null -> PdfPreview(
                bytes = bytes,
                modifier = Modifier.weight(1f),
            )
            previewable && bytes != null -> {
                // Keyed by the byte array, so new content starts from no bitmap and is decoded
                // again.
                val bitmap = remember(bytes) { mutableStateOf<ImageBitmap?>(null) }
                LaunchedEffect(bytes) {
                    // Decoding runs off the main thread. decodeByteArray returns null for data it
                    // cannot read, which sets the failure message.
                    bitmap.value = withContext(Dispatchers.Default) {
                        tab.bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
                    }
                    if (bitmap.value == null) tab.error = context.getString(R.string.panel_failed)
                }
                bitmap.value?.let {
                    Image(
                        bitmap = it,
                        contentDescription = tab.path,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                }
            }
            // Markup renders in a locked-down WebView; the virtual base URL lets
            // relative references resolve through the WebView client.
            extension in setOf("html", "htm", "svg") && text != null -> {
                val documentUrl = Uri.Builder()
                    .scheme("https")
                    .authority("preview.invalid")
                    .path("/workspace/" + tab.path.replace('\\', '/').removePrefix("/"))
                    .build()
                AndroidView(
                    factory = {
                        WebView(it).apply {
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                            // JavaScript, file and content access are off and network loads are
                            // blocked, so sub-resources reach the page only through
                            // shouldInterceptRequest.
                            settings.javaScriptEnabled = false
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.blockNetworkLoads = true
                            webViewClient = DocumentPreviewWebClient(documentUrl, store, key)
                        }
                    },
                    update = {
                        it.loadDataWithBaseURL(
                            documentUrl.toString(),
                            tab.text.orEmpty(),
                            if (extension == "svg") "image/svg+xml" else "text/html",
                            "utf-8",
                            null,
                        )
                    },
                    onRelease = { it.destroy() },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }
            text != null -> {
                val markdown = extension in setOf("md", "markdown")
                val baseModifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(DsShapes.block)
                    .background(if (markdown) Color.Transparent else colors.bgLayer1)
                val viewerModifier = if (markdown) {
                    baseModifier
                } else {
                    // Plain text is shown as a bordered code block.
                    baseModifier.border(1.dp, colors.borderL2, DsShapes.block)
                }
                Box(viewerModifier, contentAlignment = Alignment.TopStart) {
                    // Code scrolls both ways; markdown wraps and only scrolls vertically.
                    val contentScroll = if (markdown) Modifier else Modifier.horizontalScroll(rememberScrollState())
                    // The tab's own scroll state is used, so the vertical position survives
                    // switching tabs.
                    SelectionContainer(Modifier.fillMaxSize().verticalScroll(tab.scroll).then(contentScroll).padding(DsSpacing.medium)) {
                        if (markdown) DocumentMarkdown(tab.text ?: "") else Text(
                            text = tab.text ?: "",
                            color = colors.labelPrimary,
                            style = DsType.caption11.copy(fontSize = 12.sp, lineHeight = 18.sp, fontFamily = DsType.codeFont),
                        )
                    }
                }
            }
        }
        // Only paged text shows the button; it stays disabled while a load is in flight.
        if (!tab.eof && tab.text != null) {
            // Loads the next page of the file.
            DsButton(
                text = stringResource(R.string.panel_more),
                onClick = { loadDocumentPreview(tab, scope, store, key, context, onDirectory, previewable, true) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !tab.busy,
                variant = DsButtonVariant.Outline,
                size = DsButtonSize.Small,
            )
        }
    }
}

/** Serves the workspace files a previewed document refers to (images, styles) from the host; nothing else loads. */
private class DocumentPreviewWebClient(
    private val documentUrl: Uri,
    private val store: SessionStore,
    private val key: ComposerKey,
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val path = request.url.path?.takeIf { request.url.host == documentUrl.host && it.startsWith("/workspace/") }
            ?.removePrefix("/workspace/") ?: return null
        // The WebView asks on a thread of its own, so the call may block it.
        val content = runCatching {
            // A missing client, an Err result or an exception all become null, which is answered
            // with a 404.
            runBlocking { store.apiForHost(key.host)?.workspaceFileReadBytes(key.sessionId, path)?.requireValue() }
        }.getOrNull() ?: return WebResourceResponse(null, null, 404, "Not Found", null, null)
        // The MIME type comes from the lowercased extension and may be null for unknown types.
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.', "").lowercase(Locale.ROOT))
        return WebResourceResponse(type, null, ByteArrayInputStream(content.data))
    }

    // Links inside the document don't navigate the preview away.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
}

/** Asks the host to open the previewed file on its desktop; a refusal or failure shows [failed] on the tab. */
private suspend fun openOnHost(store: SessionStore, key: ComposerKey, tab: PreviewTab, failed: String) {
    val opened = try {
        // Uses the host's absolute path when a stat is known, otherwise the workspace path of the
        // tab.
        store.apiForHost(key.host)?.sessionOpenWorkspacePath(key.sessionId, tab.stat?.absolutePath ?: tab.path)?.requireValue()?.opened
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    // null covers a missing client or any failure, and false covers a refusal; both show the
    // failure message.
    if (opened != true) tab.error = failed
}

/** Shows one page of a PDF at a time, with buttons to move between pages. */
@Composable
private fun PdfPreview(bytes: ByteArray, modifier: Modifier) {
    val context = LocalContext.current
    // The page, page count and failure flag reset to their defaults when a different document is
    // shown.
    val page = remember(bytes) { mutableIntStateOf(0) }
    val count = remember(bytes) { mutableIntStateOf(0) }
    val failure = remember(bytes) { mutableStateOf(false) }
    // Keyed by the page as well, so turning a page clears the old image until the new one is
    // rendered.
    val bitmap = remember(bytes, page.intValue) { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(bytes, page.intValue) {
        // Rendering runs on the IO dispatcher and starts again on each page change; the loader is
        // also handed the count and failure states.
        bitmap.value = withContext(Dispatchers.IO) { PdfPreviewLoader(context, bytes, count, page, failure)(this) }
    }
    Column(modifier = modifier) {
        if (failure.value) Text(stringResource(R.string.panel_failed))
        bitmap.value?.let {
            Image(it, contentDescription = null, modifier = Modifier.weight(1f).fillMaxWidth())
        }
        Row {
            TextButton(onClick = { page.intValue -= 1 }, enabled = page.intValue > 0) { Text(stringResource(R.string.questions_previous)) }
            // Pages are shown 1-based. Before the count is known the label reads "1 / 0".
            Text("${page.intValue + 1} / ${count.intValue}", Modifier.padding(16.dp))
            // With a count of 3, Next is disabled on page index 2 and Previous on index 0, so the
            // page stays in range.
            TextButton(
                onClick = { page.intValue += 1 },
                enabled = page.intValue + 1 < count.intValue,
            ) { Text(stringResource(R.string.panel_next)) }
        }
    }
}

/**
 * Uses 1024-based units: 1023 gives "1023 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
 * format uses the default locale, so the decimal separator can be a comma.
 */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
