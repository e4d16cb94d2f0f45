package com.cynoren.dshmobile.ui.screens.main

/** Default content type for a list item: none. */
object ItemNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item shares the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
