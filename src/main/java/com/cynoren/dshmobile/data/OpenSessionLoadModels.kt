/*
 * Forwards the open-session model load for one session id to loadModels.
 */
package com.cynoren.dshmobile.data

internal suspend fun SessionStore.openSessionLoadModels(sessionId: String) {
    loadModels(sessionId)
}
