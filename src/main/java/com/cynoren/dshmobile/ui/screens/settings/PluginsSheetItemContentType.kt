/*
 * Turns an element-based content-type function into an index-based one by looking up items[index]
 * first.
 */
package com.cynoren.dshmobile.ui.screens.settings

private class PluginsSheetItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
