package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * ImageAttachment/value — 添付の参照 `attachment` と、その中身 `data` を運ぶ。
 */
@Serializable
public data class SessionAttachmentValue(
    val attachment: ImageAttachmentRef,
    val data: String,
)
