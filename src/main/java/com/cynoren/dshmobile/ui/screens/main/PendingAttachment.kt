package com.cynoren.dshmobile.ui.screens.main

import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap

/** Something the composer sends along with the next prompt. */
sealed interface PendingAttachment {
    /**
     * A picture, read and admitted against the host's limits: sent inline as [dataBase64] of
     * [mediaType]; [bytes] is its size, [preview] a small bitmap for the strip.
     */
    data class Image(
        val mediaType: String,
        val dataBase64: String,
        val preview: ImageBitmap?,
        val bytes: Int,
        val width: Int,
        val height: Int,
        val name: String? = null,
    ) : PendingAttachment

    /** A file read from [uri] and uploaded before the prompt goes; the prompt names its receipt once [state] is ready. */
    data class File(
        val uri: Uri,
        val name: String,
        val mediaType: String,
        val size: Long,
        val state: FileUploadState,
    ) : PendingAttachment
}
