package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore

/**
 * The store is passed the inverse of pinned, not pinned itself.
 */
internal suspend fun setSessionPinned(store: SessionStore, session: SessionRow, pinned: Boolean) {
    store.setPinned(session.sessionId, !pinned)
}
