/*
 * Finds the slash-command token under the caret so the menu knows what to filter on.
 */
package com.cynoren.dshmobile.ui.screens.main.commands

/** The command token being typed at the start of the draft: its [start] and [end] offsets and the [query] after the slash. */
data class SlashQuery(val start: Int, val end: Int, val query: String)

/**
 * The slash token the caret is in, or null: a draft starting with "/" whose first word reaches the
 * caret. "/ti" with the caret at 3 gives (0, 3, "ti"); "/title x" with the caret after "x" gives null.
 */
fun activeSlash(text: String, selection: Int): SlashQuery? {
    if (!text.startsWith("/")) return null
    val end = text.indexOfFirst { it.isWhitespace() }.let { if (it < 0) text.length else it }
    /**
     * A caret at 0 (before the slash) or past the first word gives null. A lone "/" with the caret
     * at 1 gives an empty query.
     */
    if (selection < 1 || selection > end) return null
    return SlashQuery(0, end, text.substring(1, selection))
}
