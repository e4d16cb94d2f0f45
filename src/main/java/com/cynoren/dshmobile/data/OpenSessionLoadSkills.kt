/*
 * Forwards the open-session skill load for one session id to loadSkills.
 */
package com.cynoren.dshmobile.data

internal suspend fun SessionStore.openSessionLoadSkills(sessionId: String) {
    loadSkills(sessionId)
}
