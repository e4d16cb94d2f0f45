/*
 * Detects a send made by Enter by peeling one trailing line break off the draft.
 */
package com.cynoren.dshmobile.ui.screens.main

/**
 * The draft as it is sent, and whether an Enter left a line break at its end: "hi\n" gives
 * ("hi", true), "hi" gives ("hi", false). Only the last break is taken.
 */
internal fun splitComposerEnter(text: String): Pair<String, Boolean> =
    when {
        // Checked first so a \r\n pair is removed whole, leaving no stray \r.
        text.endsWith("\r\n") -> text.dropLast(2) to true
        text.endsWith("\n") -> text.dropLast(1) to true
        else -> text to false
    }
