/*
 * Keeps one file's preview in snapshot fields, so the preview recomposes as loading fills them in.
 * Each tab owns a ScrollState made with it, so its scroll position survives switching between
 * tabs.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cynoren.dshmobile.core.wire.dto.WorkspaceFileStat

/**
 * One previewed file of a workspace panel: what has loaded of it so far. A cleared [stat] makes the
 * preview load it again; text loads page by page from [nextLine] until [eof].
 */
class PreviewTab(val path: String) {
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var stat by mutableStateOf<WorkspaceFileStat?>(null)
    var text by mutableStateOf<String?>(null)
    var bytes by mutableStateOf<ByteArray?>(null)
    /**
     * Starts at 1, so the first page read begins at line one.
     */
    var nextLine by mutableIntStateOf(1)
    var eof by mutableStateOf(false)
    val scroll = ScrollState(0)
}
