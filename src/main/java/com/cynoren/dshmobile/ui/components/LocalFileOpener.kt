package com.cynoren.dshmobile.ui.components

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Opens a workspace file by path in the preview panel that hosts the content. Outside such a
 * panel there is nowhere to open it, and the request is dropped.
 */
val LocalFileOpener = staticCompositionLocalOf<(String) -> Unit> { { _ -> } }

/** Lists a workspace folder by path in the panel that hosts the content; dropped outside one. */
val LocalFolderOpener = staticCompositionLocalOf<(String) -> Unit> { { _ -> } }
