/*
 * Polls the store until the current session's conversation, the models and the host's presets are
 * all present, running the main looper each round so that work posted there can proceed.
 */
package com.cynoren.dshmobile.ui.screens.main

import org.robolectric.shadows.ShadowLooper

/**
 * Waits, before the chat screen is on screen, until the open session's conversation, models and
 * the host's presets have arrived, so the screen starts without placeholders.
 */
internal fun DrawerFixture.waitUntilLoaded() {
    // Gives up after 500 rounds of about 20 ms, roughly ten seconds.
    repeat(500) {
        val sessionId = store.currentSessionId.value
        if (store.conversation.value?.sessionId == sessionId && store.models.value != null && store.agentPresets.value != null) return
        // Runs the tasks queued on the main looper, so work posted there finishes between checks.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    error("timed out waiting for the session to load")
}
