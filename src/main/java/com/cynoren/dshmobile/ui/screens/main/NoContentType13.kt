package com.cynoren.dshmobile.ui.screens.main

import kotlin.jvm.internal.Lambda

/**
 * Tipo de contenido nulo para cada elemento de la lista.
 */
object NoContentType13 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
