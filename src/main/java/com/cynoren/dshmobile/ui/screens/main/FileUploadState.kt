package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.wire.dto.FileAttachmentRef

/**
 * Upload state of an attached file.
 */
sealed interface FileUploadState {
    /** Bytes are streaming to the server; [sent] is the count sent so far. */
    data class Uploading(val sent: Long) : FileUploadState

    /** Fully uploaded, with its receipt id and file reference. */
    data class Ready(val receiptId: String, val file: FileAttachmentRef) : FileUploadState

    /** Upload failed. */
    data class Failed(val message: String) : FileUploadState
}
