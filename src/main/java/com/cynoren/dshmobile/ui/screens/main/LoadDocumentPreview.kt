/*
 * Loads a workspace file preview into a PreviewTab on the given scope. It stats the path, sends
 * directories to a callback, and drops cached content when the file version changes. It then
 * fetches either the whole byte content or the next page of text starting at tab.nextLine. The
 * tab's busy flag blocks overlapping loads, and error holds the last failure message.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.dto.WorkspaceFileRange
import com.cynoren.dshmobile.data.SessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private fun previewFlagValue(state: MutableState<Boolean>): Boolean = state.value

// Loads the file stat for the tab, then either its bytes or the next page of text.
internal fun loadDocumentPreview(
    tab: PreviewTab,
    scope: CoroutineScope,
    store: SessionStore,
    key: ComposerKey,
    context: Context,
    onDirectory: () -> Unit,
    binary: Boolean,
    more: Boolean = false,
) {
    // A call made while a load is running is dropped, not queued; the finally block clears busy on
    // every exit path.
    if (tab.busy) return
    tab.busy = true
    tab.error = null
    scope.launch {
        try {
            val client = store.apiForHost(key.host) ?: error(context.getString(R.string.common_offline))
            val stat = client.workspaceFileStat(key.sessionId, tab.path)
            // Only a not-regular-file error whose details say kind "directory" goes to
            // onDirectory; any other Err is thrown by requireValue below.
            if (stat is RpcResult.Err &&
                stat.error.code == "workspace-file/not-regular-file" &&
                ((stat.error.details as? JsonObject)?.get("kind") as? JsonPrimitive)?.content == "directory"
            ) {
                onDirectory()
                return@launch
            }
            val info = stat.requireValue()
            val changed = info.version != tab.stat?.version
            if (changed) {
                tab.text = null
                tab.bytes = null
                tab.nextLine = 1
                tab.eof = false
            }
            tab.stat = info
            if (binary) {
                if (tab.bytes == null) {
                    // 32 shl 20 is 32 MiB; a missing stat size passes this check, so the data size
                    // is checked again after the read.
                    if ((info.bytes ?: 0L) > (32L shl 20)) throw IllegalStateException(context.getString(R.string.panel_too_large))
                    val content = client.workspaceFileReadBytes(key.sessionId, tab.path).requireValue()
                    // A version mismatch means the file changed between the stat and the read.
                    if (content.version != info.version) throw IllegalStateException(context.getString(R.string.panel_changed))
                    if (content.data.size > 32 shl 20) throw IllegalStateException(context.getString(R.string.panel_too_large))
                    tab.bytes = content.data
                    tab.eof = true
                }
            } else if (tab.text == null || more) {
                val page = client.workspaceFileRead(key.sessionId, tab.path, WorkspaceFileRange(tab.nextLine))
                    .requireValue()
                if (page.version != info.version) throw IllegalStateException(context.getString(R.string.panel_changed))
                // The cap is 4 shl 20 = 4,194,304 characters, counting the text already held plus
                // the new page.
                if ((tab.text?.length ?: 0) + page.text.length > (4 shl 20)) {
                    throw IllegalStateException(context.getString(R.string.panel_too_large))
                }
                // After a version change the old text was cleared, so the page replaces it instead
                // of being appended.
                tab.text = if (more && !changed) tab.text.orEmpty() + "\n" + page.text else page.text
                tab.nextLine = page.offset + page.lines
                // A page with zero lines also ends paging, so further "more" requests stop.
                tab.eof = page.eof || page.lines == 0
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it cancels the coroutine instead of showing as a tab
            // error.
            throw e
        } catch (e: Exception) {
            tab.error = e.message
        } finally {
            tab.busy = false
        }
    }
}

private fun imagePreviewValue(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value
