/*
 * Wraps technical strings in Unicode directional isolates so bidirectional layout cannot reorder
 * their parts.
 */
package com.cynoren.dshmobile.ui.screens.main

/** Left-to-right isolate and its closing pop (Unicode bidi isolates). */
private const val LRI = '\u2066'
/**
 * Every LRI needs this PDI after it; without it the isolate would run on to the end of the
 * paragraph.
 */
private const val PDI = '\u2069'

/**
 * A technical value (path, file or model name, version) as shown in the UI: isolated as
 * left-to-right text, so its slashes, dots and digits keep their order inside right-to-left text.
 */
internal fun technicalDisplay(value: String): String = if (value.isEmpty()) value else "$LRI$value$PDI"

/** [technicalDisplay] of this value. */
@JvmName("technicalDisplayOf")
internal fun String.technicalDisplay(): String = technicalDisplay(this)
