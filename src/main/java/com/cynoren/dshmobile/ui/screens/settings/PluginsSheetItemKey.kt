/*
 * Turns an element-based key function into an index-based one by passing items[index] to it.
 */
package com.cynoren.dshmobile.ui.screens.settings

private class PluginsSheetItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {

    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
