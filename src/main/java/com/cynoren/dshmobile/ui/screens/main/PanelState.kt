/*
 * Holds one session's workspace panel as Compose snapshot state, so each write recomposes whatever
 * reads that field. preview and browse change the section along with the data, so one call moves
 * the panel. PanelStates hands out one instance per key, creating it on first request under a lock
 * and never removing it.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cynoren.dshmobile.core.wire.dto.WorkspaceDirectoryListing

/**
 * The workspace panel of one session ([key]): the folder browsed ("." is the workspace root) and
 * its listing, the previewed files and which one is shown, and the section on screen (0 files,
 * 1 preview, 2 terminal). It outlives the panel's dialog, so reopening it shows the same place.
 */
class PanelState(val key: ComposerKey) {
    var directory by mutableStateOf(".")
    var listing by mutableStateOf<WorkspaceDirectoryListing?>(null)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var section by mutableIntStateOf(0)
    val previews = mutableStateListOf<PreviewTab>()
    var selectedPreview by mutableIntStateOf(0)
    /**
     * A plain HashMap, not snapshot state: scroll positions are kept per folder path without
     * causing recomposition, and no entry is ever removed here.
     */
    val directoryScroll = HashMap<String, LazyListState>()

    /** Shows [path] in the preview section, in its own tab unless one already holds it. */
    fun preview(path: String) {
        val index = previews.indexOfFirst { it.path == path }
        // Example: with tabs a and b, preview(b) selects 1 and adds nothing; preview(c) takes the
        // size 2 before appending c, so it selects 2.
        selectedPreview = if (index >= 0) index else previews.size.also { previews.add(PreviewTab(path)) }
        section = 1
    }

    /** Opens [path] from elsewhere in the app: previewed; a folder turns out as one and is browsed. */
    fun open(path: String) = preview(path)

    /** Lists the folder [path] in the files section. */
    fun browse(path: String) {
        directory = path
        // Clearing the listing keeps the previous folder's entries from showing under the new path
        // until a new listing is set.
        listing = null
        section = 0
    }
}

/** The workspace panels of the store, one per composer key. */
class PanelStates {
    private val states = HashMap<ComposerKey, PanelState>()

    operator fun get(key: ComposerKey): PanelState = synchronized(states) { states.getOrPut(key) { PanelState(key) } }
}
