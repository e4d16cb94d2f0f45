/*
 * Forwards the baseline agent-preset refresh to SessionStore's refreshAgentPresets unchanged.
 */
package com.cynoren.dshmobile.data

internal suspend fun SessionStore.baselineRefreshAgentPresets() {
    refreshAgentPresets()
}
