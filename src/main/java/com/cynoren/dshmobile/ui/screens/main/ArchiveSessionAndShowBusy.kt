/*
 * Archives a session through the store and publishes a Busy outcome to the given Compose state.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState

import com.cynoren.dshmobile.data.ArchiveOutcome
import com.cynoren.dshmobile.data.SessionRow
import com.cynoren.dshmobile.data.SessionStore

internal suspend fun archiveSessionAndShowBusy(
    store: SessionStore,
    session: SessionRow,
    archiveBusy: MutableState<ArchiveOutcome.Busy?>,
) {
    val outcome = store.archiveSession(session.sessionId)
    // Other outcomes leave any earlier value in place.
    if (outcome is ArchiveOutcome.Busy) archiveBusy.value = outcome
}
