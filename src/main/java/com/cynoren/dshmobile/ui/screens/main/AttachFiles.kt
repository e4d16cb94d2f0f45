/*
 * Reads each picked content URI's display name and size from its provider, falling back to the URI
 * and to the file descriptor's length. Each file is then added to the draft as uploading before
 * its upload starts.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.cynoren.dshmobile.data.SessionStore

/** Adds the picked [uris] to the draft as files (name, type and size as the provider tells them) and uploads each. */
internal fun attachFiles(composer: ComposerDraft, store: SessionStore, context: Context, uris: List<Uri>) {
    val resolver = context.contentResolver
    uris.forEach { uri ->
        var name = uri.lastPathSegment ?: uri.toString()
        var size = -1L
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0)?.let { name = it }
                    // Columns come back in projection order, so 0 is the display name and 1 is the
                    // size; a null size keeps -1 for unknown.
                    if (!cursor.isNull(1)) size = cursor.getLong(1)
                }
            }
        }
        if (size < 0) size = runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L
        val file = PendingAttachment.File(uri, name, resolver.getType(uri) ?: "application/octet-stream", size, FileUploadState.Uploading(0))
        composer.attachments.add(file)
        startUpload(composer, store, context, file)
    }
}
