/*
 * Drives one attachment's upload. The chip shows zero bytes sent at once. A coroutine in the
 * draft's upload scope then streams the file from its content URI on the IO dispatcher, reports
 * progress through the same chip, and settles it as ready or failed.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.uploadFile
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uploads [file] for the draft's session (again, after a failure): its chip shows the bytes sent,
 * then the size once the host holds it, or the failure. Runs in the draft's upload scope, so it
 * goes on when the screen closes.
 */
internal fun startUpload(composer: ComposerDraft, store: SessionStore, context: Context, file: PendingAttachment.File) {
    fun update(state: FileUploadState) {
        // The chip is found again by URI on every update, so if it was removed meanwhile, the
        // update is dropped.
        val index = composer.attachments.indexOfFirst { it is PendingAttachment.File && it.uri == file.uri }
        if (index >= 0) composer.attachments[index] = file.copy(state = state)
    }
    update(FileUploadState.Uploading(0))
    composer.uploads.launch {
        val state = try {
            val result = withContext(Dispatchers.IO) {
                // A null stream makes the whole result null, which maps to the read-failed
                // message; use closes the stream even when the upload throws.
                context.contentResolver.openInputStream(file.uri)?.use { stream ->
                    store.uploadFile(composer.key.sessionId, file.name, file.mediaType, file.size, stream) { sent ->
                        composer.uploads.launch { update(FileUploadState.Uploading(sent)) }
                    }
                }
            }
            when (result) {
                null -> FileUploadState.Failed(context.getString(R.string.err_file_read_failed))
                is RpcResult.Ok -> FileUploadState.Ready(result.value.receiptId, result.value.file)
                is RpcResult.Err -> FileUploadState.Failed(result.error.message)
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled upload scope stops here instead of marking the chip failed.
            throw e
        } catch (e: Exception) {
            FileUploadState.Failed(e.message ?: context.getString(R.string.err_file_send_failed))
        }
        update(state)
    }
}
