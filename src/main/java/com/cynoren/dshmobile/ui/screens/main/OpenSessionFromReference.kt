/*
 * Passes only the draft reference's target to the store's openSession, then suspends until it
 * returns.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionStore

suspend fun openSessionFromReference(store: SessionStore, reference: DraftReference): Unit {
    store.openSession(reference.target)
}
