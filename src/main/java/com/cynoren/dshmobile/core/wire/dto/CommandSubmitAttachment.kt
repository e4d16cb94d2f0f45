package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An attachment sent with a command submission. Two shapes:
 *
 *  - [Image] — inline data with its media type and an optional name.
 *  - [File] — a reference to a file by its `receiptId`.
 */
@Serializable
sealed class CommandSubmitAttachment {
    /**
     * The "image" serial name is the wire discriminator for this subtype; changing it breaks
     * decoding on the other side.
     */
    @Serializable
    @SerialName("image")
    data class Image(
        val mediaType: String,
        val data: String,
        val name: String? = null,
    ) : CommandSubmitAttachment()

    /**
     * Tagged "file" on the wire; only the receiptId is carried, with no inline data.
     */
    @Serializable
    @SerialName("file")
    data class File(
        val receiptId: String,
    ) : CommandSubmitAttachment()
}
