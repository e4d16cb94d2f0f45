package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState

import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.updateQueue

// Saves the edited text; collapses the inline row only on success and always clears `busy`.
internal suspend fun saveQueueEdit(
    store: SessionStore,
    id: String,
    editText: MutableState<String>,
    sessionId: String,
    editingId: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The text is read once at call time. Typing during the save is not sent.
        val ok = store.updateQueue(id, "edit", editText.value, sessionId)
        if (ok) editingId.value = null
    } finally {
        busy.value = false
    }
}
