package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * ImageAttachment/value — carries the attachment's reference `attachment` and its contents `data`.
 */
@Serializable
public data class SessionAttachmentValue(
    val attachment: ImageAttachmentRef,
    val data: String,
)
