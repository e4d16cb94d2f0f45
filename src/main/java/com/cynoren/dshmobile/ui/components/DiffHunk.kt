package com.cynoren.dshmobile.ui.components

/** One diff hunk for a file path. */
data class DiffHunk(
    val path: String,
    val oldText: String? = null,
    val newText: String? = null,
)
