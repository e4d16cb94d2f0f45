/*
 * Captures the full set of transcript arguments, four flag integers among them, and forwards them
 * to restartChatTranscript each time it is called as a (Composer, Int) function.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.cynoren.dshmobile.core.session.ConversationSnapshot

/** Recompose callback that reruns [ChatTranscript] with the arguments it captured. */
class ChatTranscriptRestart(
    val snapshot: ConversationSnapshot,
    val loadingOlder: Boolean,
    val loadOlderFailed: Boolean,
    val autoPagingExhausted: Boolean,
    val context: ChatNodeContext,
    val listState: LazyListState,
    val onLoadOlder: () -> Unit,
    val modifier: Modifier,
    val focusId: Long?,
    val onFocusConsumed: () -> Unit,
    val onSuggestion: ((String) -> Unit)?,
    val flags: Int,
    val flags1: Int,
    val flags2: Int,
    val flags3: Int,
) : (Composer, Int) -> Unit {
    /**
     * The composer and changed value are supplied on each call, while all captured fields are
     * vals.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, so reordering them could swap values of the same type.
        restartChatTranscript(snapshot, loadingOlder, loadOlderFailed, autoPagingExhausted, context, listState, onLoadOlder, modifier, focusId, onFocusConsumed, onSuggestion, flags, flags1, flags2, flags3, composer, changed)
    }
}
