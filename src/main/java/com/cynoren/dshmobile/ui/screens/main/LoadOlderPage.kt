/*
 * Guards a history page load with two Compose state flags: the loading flag doubles as a re-entry
 * lock, and the failed flag is cleared at each start and set only when the load throws.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.data.SessionStore
import kotlin.coroutines.cancellation.CancellationException

/**
 * Loads the open session's previous page of history, with [loading] set meanwhile and [failed]
 * telling whether the last try failed. A load already running is not doubled. Whether this call
 * loaded a page.
 */
internal suspend fun loadOlderPage(store: SessionStore, loading: MutableState<Boolean>, failed: MutableState<Boolean>): Boolean {
    if (loading.value) return false
    loading.value = true
    failed.value = false
    return try {
        loadOlderFromFooter(store)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failed.value = true
        false
    } finally {
        loading.value = false
    }
}
