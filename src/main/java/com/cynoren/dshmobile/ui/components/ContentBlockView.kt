/*
 * Models transcript content as one of three block kinds: text, reasoning, or image.
 */
package com.cynoren.dshmobile.ui.components

/** The renderable segments a transcript entry can hold. */
sealed interface ContentBlockView {
    data class TextBlock(val text: String) : ContentBlockView
    data class ReasoningBlock(val text: String) : ContentBlockView
    /**
     * Refers to an attachment by id; name defaults to null.
     */
    data class ImageBlock(
        val attachmentId: String,
        val mediaType: String,
        val width: Int,
        val height: Int,
        val name: String? = null,
    ) : ContentBlockView
}
