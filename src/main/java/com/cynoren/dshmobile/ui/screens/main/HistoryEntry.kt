package com.cynoren.dshmobile.ui.screens.main

/** One prompt of the history sheet: its event [seq], its [text], whether it carried an image, and when it was sent. */
data class HistoryEntry(
    val seq: Long,
    val text: String,
    val hasImage: Boolean,
    val timeMs: Long?,
)
