/*
 * Suspending wrapper that only forwards to the store's cancelTurn extension.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.cancelTurn

suspend fun cancelTurn(store: SessionStore): Unit {
    store.cancelTurn()
}
