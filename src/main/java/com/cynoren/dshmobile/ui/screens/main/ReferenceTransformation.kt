/*
 * Highlights draft references in a text field without changing its text: filter copies the text,
 * adds one style span per reference that fits, and maps offsets one to one. equals and hashCode
 * compare only the references and the style, so an equal transformation counts as unchanged.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Draws each reference's span of the draft in [style]; the text and its offsets stay as they are. */
internal class ReferenceTransformation(
    private val references: List<DraftReference>,
    private val style: SpanStyle,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val styled = AnnotatedString.Builder(text).apply {
            // A reference whose range is empty or falls outside the current text gets no span and
            // is otherwise ignored.
            references.filter { it.start >= 0 && it.end <= text.length && it.start < it.end }
                .forEach { addStyle(style, it.start, it.end) }
        }.toAnnotatedString()
        return TransformedText(styled, OffsetMapping.Identity)
    }

    override fun equals(other: Any?): Boolean =
        other is ReferenceTransformation && other.references == references && other.style == style

    override fun hashCode(): Int = 31 * references.hashCode() + style.hashCode()
}
