package com.cynoren.dshmobile.ui.screens.main

import java.util.Locale

/** A file size for a caption: bytes below 1 KB, then KB and MB with one decimal (1536 gives "1.5 KB"). */
internal fun fileSizeText(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}
