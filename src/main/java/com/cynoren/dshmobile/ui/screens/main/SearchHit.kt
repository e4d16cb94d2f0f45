/*
 * One search result: a session row, its workspace label and an optional snippet.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionRow

data class SearchHit(
    val session: SessionRow,
    val workspaceLabel: String,
    val snippet: String?,
)
