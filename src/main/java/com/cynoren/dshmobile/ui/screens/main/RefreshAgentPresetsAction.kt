/*
 * Suspends while the store refreshes its agent preset list.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionStore

internal suspend fun refreshAgentPresetsAction(store: SessionStore) {
    store.refreshAgentPresets()
}
