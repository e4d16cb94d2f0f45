/*
 * Reloads the dialog's feedback when the Retry button is tapped, reusing refreshFeedback on the
 * same states.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.core.wire.dto.MessageFeedbackItem
import com.cynoren.dshmobile.data.SessionStore

/**
 * Clears the error only after a successful reload; any failure puts its message in error, and busy
 * is cleared either way.
 */
internal suspend fun retryFeedbackLoad(
    store: SessionStore,
    key: ComposerKey,
    context: Context,
    messageId: String,
    current: MutableState<MessageFeedbackItem?>,
    note: MutableState<String>,
    loaded: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        refreshFeedback(store, key, context, messageId, current, note, loaded)
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
