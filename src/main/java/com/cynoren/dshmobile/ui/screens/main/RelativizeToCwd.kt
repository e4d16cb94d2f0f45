/*
 * Shortens a path for display against a working directory.
 */
package com.cynoren.dshmobile.ui.screens.main

/**
 * [path] relative to [cwd] when it lies inside it (`/w/src/a.kt` in `/w` gives `src/a.kt`), else
 * [path] unchanged. The working directory itself gives `.`.
 */
internal fun relativizeToCwd(path: String, cwd: String?): String {
    // Trailing slashes are trimmed, so `/w/` acts like `/w`; a cwd that trims to empty, such as
    // `/`, leaves path unchanged.
    val base = cwd?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return path
    return when {
        path == base -> "."
        // Matching on "$base/" keeps `/wx/a` from counting as inside `/w`.
        path.startsWith("$base/") -> path.removePrefix("$base/")
        else -> path
    }
}
