/*
 * Forwards the open-session subagent refresh straight to SessionStore's refreshSubagents.
 */
package com.cynoren.dshmobile.data

internal suspend fun SessionStore.openSessionRefreshSubagents() {
    refreshSubagents()
}
