package com.cynoren.dshmobile.ui.screens.main

import kotlinx.serialization.Serializable

/**
 * An editor-local structured reference. [start] / [end] are indices into the
 * draft text; [mention] is exactly that text slice.
 */
@Serializable
data class DraftReference(
    val start: Int,
    val end: Int,
    val mention: String,
    /** Short chip label. */
    val label: String,
    /** Kind of the referenced target. */
    val kind: String,
    /** Target path/name. */
    val target: String,
)
