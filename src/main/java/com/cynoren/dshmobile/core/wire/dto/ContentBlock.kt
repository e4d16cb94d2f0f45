/*
 * Models a message content block as a sealed hierarchy read and written by ContentBlockSerializer;
 * kind gives each block's wire type.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One block of a message's content, told apart by its `type`: text, reasoning or an image. A block
 * of another type is kept as an [UnknownContentBlock].
 */
@Serializable(with = ContentBlockSerializer::class)
sealed class ContentBlock {
    /** The block's wire type. */
    val kind: String
        get() = when (this) {
            is Text -> "text"
            is Reasoning -> "reasoning"
            is Image -> "image"
            is UnknownContentBlock -> type
        }

    /**
     * Its own serializer reads only text; the type key is skipped because wireJson ignores unknown
     * keys.
     */
    @Serializable
    @SerialName("text")
    data class Text(val text: String) : ContentBlock()

    @Serializable
    @SerialName("reasoning")
    data class Reasoning(val text: String) : ContentBlock()

    /**
     * The image itself stays on the host; only its reference travels.
     */
    @Serializable
    @SerialName("image")
    data class Image(val attachment: ImageAttachmentRef) : ContentBlock()
}
