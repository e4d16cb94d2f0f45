/*
 * Wraps a QuestionsPanelContent, remembered on six inputs, in a full-width padded box and calls it
 * with the current questions. Because questions is not a key, new questions reuse the same content
 * object; a change to the scope, either string, the callback, the store or the draft builds a new
 * one.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.cynoren.dshmobile.data.PendingQuestions
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.theme.DsSpacing
import kotlinx.coroutines.CoroutineScope

/**
 * The questions the agent waits on: a plan review when they form one, else the question panel.
 * Refusals of the plan review go to [onError]; the panel shows its own.
 */
@Composable
fun QuestionsCard(
    questions: PendingQuestions,
    scope: CoroutineScope,
    answerRefused: String,
    answerUnsent: String,
    onError: (String?) -> Unit,
    store: SessionStore,
    draft: ComposerDraft,
    modifier: Modifier = Modifier,
) {
    val content = remember(scope, answerRefused, answerUnsent, onError, store, draft) {
        QuestionsPanelContent(scope, answerRefused, answerUnsent, onError, store, draft)
    }
    Box(modifier.fillMaxWidth().padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small)) {
        content(questions)
    }
}
