/*
 * Compares the old and new text to find the single changed span. A deletion is then widened over
 * any reference it touches, and an insertion is moved out of any reference it lands in. The
 * returned value carries a new caret. Unchanged cases return updated with its own selection.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * [updated] as the edit of [previous] it is, with references kept whole: a deletion that reaches
 * into a reference takes the whole reference with it, and text typed inside a reference goes after
 * it. Edits that touch no reference pass unchanged. "see @a.kt now" with a backspace at the end of
 * "@a.kt" becomes "see  now", the caret at 4.
 */
internal fun atomicReferenceEdit(previous: String, updated: TextFieldValue, references: List<DraftReference>): TextFieldValue {
    val next = updated.text
    if (previous == next || references.isEmpty()) return updated
    // The changed region: previous[start, oldEnd) became next[start, newEnd).
    val prefix = previous.commonPrefixWith(next).length
    val suffix = minOf(previous.length, next.length).let { max ->
        var n = 0
        // The limit max - prefix keeps the suffix from overlapping the common prefix: "aa" to
        // "aaa" gives prefix 2, suffix 0 and inserted "a".
        while (n < max - prefix && previous[previous.length - 1 - n] == next[next.length - 1 - n]) n++
        n
    }
    val oldEnd = previous.length - suffix
    val inserted = next.substring(prefix, next.length - suffix)
    if (oldEnd > prefix) {
        // Something was removed: widen the removal over every reference it reaches into.
        val touched = references.filter { it.start < oldEnd && it.end > prefix }
        if (touched.isEmpty()) return updated
        val start = minOf(prefix, touched.minOf { it.start })
        val end = maxOf(oldEnd, touched.maxOf { it.end })
        val text = previous.substring(0, start) + inserted + previous.substring(end)
        return TextFieldValue(text, TextRange(start + inserted.length))
    }
    // Pure insertion: inside a reference it moves to the reference's end.
    val host = references.firstOrNull { prefix > it.start && prefix < it.end } ?: return updated
    val text = previous.substring(0, host.end) + inserted + previous.substring(host.end)
    return TextFieldValue(text, TextRange(host.end + inserted.length))
}
