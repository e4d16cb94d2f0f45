/*
 * Adapts a key function over (row, depth) pairs to an index-based function, so a lazy list can ask
 * for an item's key by its position in items.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionRow
import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the caller's key for that item; the index must be in range.
 */
class PinnedSessionItemKey(
    private val key: (Pair<SessionRow, Int>) -> Any,
    private val items: List<Pair<SessionRow, Int>>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
