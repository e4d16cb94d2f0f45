package com.cynoren.dshmobile.ui.screens.main

/** Maps a list index to the [contentType] of the item at that index in [items]. */
class ChatTranscriptItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[i])
    }
}
