package com.cynoren.dshmobile.ui.screens.main

/** Maps a list index to the [key] of the item at that index in [items]. */
class ChatTranscriptItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[i])
    }
}
