/*
 * Reads the title, hint and three suggestion strings from resources on every composition and hands
 * them, with a remembered pick callback, to EmptyHero.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.components.EmptyHero

/**
 * Content of the transcript's empty-state item: an [EmptyHero] that offers the canned
 * suggestions only when [onSuggestion] is set.
 */
internal class ChatTranscriptEmptyItem(private val onSuggestion: ((String) -> Unit)?) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // These are resolved even when onSuggestion is null and the list is then dropped.
        val canned = listOf(
            stringResource(R.string.chat_suggest_overview),
            stringResource(R.string.chat_suggest_tests),
            stringResource(R.string.chat_suggest_changes),
        )
        val title = stringResource(R.string.chat_empty_title)
        val hint = stringResource(R.string.chat_empty_hint)
        val suggestions = if (onSuggestion == null) emptyList() else canned
        // Keyed on onSuggestion, so the wrapper is rebuilt only when the handler changes, and the
        // ?. call makes it do nothing when the handler is null.
        val onPick: (String) -> Unit = remember(onSuggestion) {
            { text -> onSuggestion?.invoke(text) }
        }
        // With no handler, EmptyHero gets an empty suggestion list.
        EmptyHero(title, hint, suggestions, onPick)
    }
}
