/*
 * The same index-to-item adapter as SessionItemKey, for content type, so rows that share a type
 * can reuse each other's compositions in the lazy list.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionRow
import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the caller's content type for that item, which may be null.
 */
class SessionItemType(
    private val contentType: (Pair<SessionRow, Int>) -> Any?,
    private val items: List<Pair<SessionRow, Int>>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
