/*
 * Scans backwards from the caret for the nearest whitespace or `@` to find the reference being
 * typed at the caret.
 */
package com.cynoren.dshmobile.ui.screens.main

/**
 * The `@` token the caret ends: from an `@` at the start of the text or after whitespace up to the
 * caret, with no whitespace between. "see @src/a" with the caret at the end gives (4, 10, "src/a").
 */
internal fun activeReference(text: String, selection: Int): AtQuery? {
    val caret = selection.coerceIn(0, text.length)
    val start = (caret - 1 downTo 0).firstOrNull { text[it].isWhitespace() || text[it] == '@' } ?: return null
    if (text[start] != '@') return null
    // An `@` inside a word, as in "a@b", does not start a reference and gives null.
    if (start > 0 && !text[start - 1].isWhitespace()) return null
    return AtQuery(start, caret, text.substring(start + 1, caret))
}
