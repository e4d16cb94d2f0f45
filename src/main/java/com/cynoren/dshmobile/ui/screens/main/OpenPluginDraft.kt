package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.data.SessionStore

/** Stages a plugin draft and opens it; fails with the offline message otherwise. */
internal suspend fun openPluginDraft(
    host: String?,
    store: SessionStore,
    creator: String,
    onDraftOpened: () -> Unit,
    offlineMessage: String,
) {
    // A null host or failed staging throws IllegalStateException carrying offlineMessage;
    // onDraftOpened runs only on success.
    val activeHost = checkNotNull(host) { offlineMessage }
    check(store.stageFeatureDraft(activeHost, creator, "cordis")) { offlineMessage }
    onDraftOpened()
}
