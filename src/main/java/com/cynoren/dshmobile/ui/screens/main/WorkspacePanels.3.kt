package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.session.resolvePreviewReference
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.dto.WorkspaceFileWatchFrame
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.CancellationException

private fun listDirectory(
    panel: PanelState,
    scope: CoroutineScope,
    store: SessionStore,
    key: ComposerKey,
    context: Context,
    requestedPath: String,
) {
    // Only one listing runs per panel at a time; a request made while busy is dropped, not queued.
    if (panel.busy) return
    panel.busy = true
    panel.error = null
    scope.launch {
        try {
            val client = store.apiForHost(key.host)
                ?: error(context.getString(R.string.common_offline))
            when (val result = client.workspaceFileList(key.sessionId, requestedPath)) {
                is RpcResult.Ok -> {
                    panel.listing = result.value
                    panel.directory = requestedPath
                }
                is RpcResult.Err -> {
                    // A file path was requested: show its parent directory and open the file instead.
                    if (result.error.code == "workspace-file/not-directory") {
                        // Parent of the requested path: "src/app/Main.kt" gives "src/app",
                        // "Main.kt" gives ".", and "/Main.kt" gives "", which becomes ".".
                        val parent = requestedPath.substringBeforeLast('/', missingDelimiterValue = ".")
                            .ifEmpty { "." }
                        panel.directory = parent
                        panel.listing = null
                        panel.open(requestedPath)
                    } else {
                        result.requireValue()
                    }
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so the coroutine still stops; otherwise the catch below would show
            // cancellation as a panel error.
            throw cancellation
        } catch (exception: Exception) {
            panel.error = exception.message
        } finally {
            // Reset on every exit, including cancellation, so the panel never stays busy.
            panel.busy = false
        }
    }
}

// Drops cached content of previews whose file was removed or changed version.
private fun invalidate(panel: PanelState, message: JsonElement) {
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
 * Without a reference the path is used unchanged.
 */
private fun resolve(reference: String?, relativePath: String): String =
    reference?.let { resolvePreviewReference(it, relativePath) } ?: relativePath

private fun openResolved(panel: PanelState, reference: String?, path: String) {
    panel.open(resolve(reference, path))
}

private fun browseResolved(panel: PanelState, reference: String?, path: String) {
    panel.browse(resolve(reference, path))
}
