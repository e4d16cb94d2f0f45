/*
 * Maps any item to a null content type, so every plugin item shares one type for reuse.
 */
package com.cynoren.dshmobile.ui.screens.settings

// Default content type for plugin items: none.
private object PluginsSheetItemsDefaultContentType : (Any?) -> Any? {

    /**
     * Null gives every plugin item one shared content type.
     */
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
