package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Encoded image data together with its media type. */
@Serializable
data class EncodedImageAttachment(
    val mediaType: String,
    val data: String,
    val name: String? = null,
) {
    /** Wraps this image as a [CommandSubmitAttachment.Image]. */
    fun asSubmit(): CommandSubmitAttachment =
        CommandSubmitAttachment.Image(mediaType, data, name)
}
