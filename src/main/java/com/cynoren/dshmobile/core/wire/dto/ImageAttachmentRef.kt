package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** An image stored on the host, referenced by [attachmentId], with its type and size in pixels. */
@Serializable
data class ImageAttachmentRef(
    val attachmentId: String,
    val mediaType: String,
    val width: Int,
    val height: Int,
    val name: String? = null,
)
