/*
 * Acts as a no-argument callback that opens one path: a directory is listed through listDirectory
 * with the held panel state, scope, store, key and context, while any other path goes to
 * state.open.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import com.cynoren.dshmobile.data.SessionStore
import kotlinx.coroutines.CoroutineScope

internal class OpenPathAction(
    private val directory: Boolean,
    private val path: String,
    private val state: PanelState,
    private val scope: CoroutineScope,
    private val store: SessionStore,
    private val key: ComposerKey,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        if (directory) listDirectory(state, scope, store, key, context, path) else state.open(path)
    }
}
