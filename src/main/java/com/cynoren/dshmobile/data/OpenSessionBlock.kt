package com.cynoren.dshmobile.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches the session-scoped work once a session is open and remembers it as the last session. */
internal fun CoroutineScope.openSessionBlock(store: SessionStore, id: String): Job {
    launch { store.openSessionLoadModels(id) }
    launch { store.openSessionLoadSkills(id) }
    launch { store.openSessionRefreshSubagents() }
    launch { store.refreshCommands() }
    // Only the last-session write's job is returned; the other four launches are not tracked
    // through it.
    return launch { store.rememberLastSession(id) }
}
