package com.cynoren.dshmobile.ui.screens.main

import kotlin.jvm.internal.Lambda

/**
 * A null content type for every item of the list.
 */
object NoContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
