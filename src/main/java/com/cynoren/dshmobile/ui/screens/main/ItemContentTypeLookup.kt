package com.cynoren.dshmobile.ui.screens.main

/** Maps a slot index to the content type of the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; contentType receives the item, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
