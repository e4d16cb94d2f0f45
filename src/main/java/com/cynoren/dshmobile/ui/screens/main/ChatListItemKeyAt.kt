/*
 * Maps a list index to the key computed for the item stored at that index.
 */
package com.cynoren.dshmobile.ui.screens.main

private class ChatListItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
