/*
 * Each subclass's SerialName is the tag written when encoding and matched when decoding, so
 * renaming one changes the wire format.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One part of a prompt, told apart by its `type`: text, an inline image, or a staged file. */
@Serializable
sealed class PromptContentPart {
    @Serializable
    @SerialName("text")
    data class Text(val text: String) : PromptContentPart()

    /**
     * An image sent inline in the prompt: mediaType names its format, data carries its content as
     * a string, and name is optional.
     */
    @Serializable
    @SerialName("image")
    data class Image(
        val mediaType: String,
        val data: String,
        val name: String? = null,
    ) : PromptContentPart()

    /** A file uploaded beforehand, named by its upload receipt. */
    @Serializable
    @SerialName("file")
    data class File(val receiptId: String) : PromptContentPart()
}
