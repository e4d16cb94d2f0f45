/*
 * Serializable reference to one attachment: its id, name and size in bytes.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class FileAttachmentRef(
    val attachmentId: String,
    val name: String,
    val bytes: Long,
)
