/*
 * Passes the session's id and new name to the store's rename call.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore

internal suspend fun renameSessionItem(store: SessionStore, session: SessionRow, name: String) {
    store.renameSession(session.sessionId, name)
}
