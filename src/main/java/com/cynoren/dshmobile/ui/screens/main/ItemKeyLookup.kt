package com.cynoren.dshmobile.ui.screens.main

/** Maps a slot index to the key of the item at that index. */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; key receives the item, not the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
