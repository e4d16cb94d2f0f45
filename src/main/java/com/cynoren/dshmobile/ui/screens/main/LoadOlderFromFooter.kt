/*
 * Suspends on the store's loadOlder call and adds no logic of its own.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionStore

suspend fun loadOlderFromFooter(store: SessionStore): Unit {
    store.loadOlder()
}
