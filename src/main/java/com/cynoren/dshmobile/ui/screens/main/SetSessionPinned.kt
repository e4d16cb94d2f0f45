package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore

/**
 * Pins [session] when [pinned] is true and unpins it when false.
 */
internal suspend fun setSessionPinned(store: SessionStore, session: SessionRow, pinned: Boolean) {
    store.setPinned(session.sessionId, pinned)
}
