/*
 * Archives the busy outcome's session again, this time passing true to archiveSession.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.ArchiveOutcome
import com.cynoren.dshmobile.data.SessionStore

internal suspend fun archiveBusySession(store: SessionStore, busy: ArchiveOutcome.Busy) {
    store.archiveSession(busy.sessionId, true)
}
