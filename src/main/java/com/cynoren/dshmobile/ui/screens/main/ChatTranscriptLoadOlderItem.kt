package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Content of the transcript's top item: the [LoadOlderRow] with the paging state it captured. */
internal class ChatTranscriptLoadOlderItem(private val loadingOlder: Boolean, private val loadOlderFailed: Boolean, private val autoPagingExhausted: Boolean, private val onLoadOlder: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The paging state is fixed when this item is built; showing a change needs a new
        // instance.
        LoadOlderRow(loadingOlder, loadOlderFailed, autoPagingExhausted, onLoadOlder)
    }
}
