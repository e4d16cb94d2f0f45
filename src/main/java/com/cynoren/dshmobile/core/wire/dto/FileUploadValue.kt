/*
 * Serializable value pairing a receipt id with a single FileAttachmentRef.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadValue(
    val receiptId: String,
    val file: FileAttachmentRef,
)
