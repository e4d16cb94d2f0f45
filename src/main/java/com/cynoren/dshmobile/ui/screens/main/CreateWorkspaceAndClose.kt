/*
 * Creates a workspace at the given path, then clears the newWorkspaceOpen flag.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.data.SessionStore

internal suspend fun createWorkspaceAndClose(
    store: SessionStore,
    path: String,
    newWorkspaceOpen: MutableState<Boolean>,
) {
    store.createWorkspace(path)
    // If createWorkspace throws, this line is never reached and the flag stays true.
    newWorkspaceOpen.value = false
}
