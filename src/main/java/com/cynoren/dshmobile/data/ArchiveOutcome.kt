package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.SessionActivity

/** What [SessionStore.archiveSession] did. */
sealed interface ArchiveOutcome {
    /** The session is archived. */
    data object Archived : ArchiveOutcome

    /** The session still runs [activity]; archiving it anyway stops that work. */
    data class Busy(val sessionId: String, val activity: List<SessionActivity>) : ArchiveOutcome

    /** The host refused or could not be reached; [message] says why when known. */
    data class Failed(val message: String?) : ArchiveOutcome
}
