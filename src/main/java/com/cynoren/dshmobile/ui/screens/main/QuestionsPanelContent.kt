/*
 * Shows a pending question batch either as a plan review or as a generic question form, and sends
 * each user choice to the SessionStore. The parsed review and a busy flag are remembered per
 * rpcId, so a new batch starts fresh. In the review case, every action goes through a shared
 * settle helper: it marks the panel busy, launches the store call in the given scope, and turns
 * the outcome into a refusal text via refusalOf. Only a non-null refusal clears the busy flag and
 * is passed to onError.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswer
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionAnswerItem
import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionOption
import com.cynoren.dshmobile.data.PendingQuestions
import com.cynoren.dshmobile.data.QuestionOutcome
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.data.answerQuestions
import com.cynoren.dshmobile.data.dismissQuestions
import com.cynoren.dshmobile.data.skipQuestions
import com.cynoren.dshmobile.ui.components.PlanReviewPanel
import com.cynoren.dshmobile.ui.components.QuestionsPanel
import com.cynoren.dshmobile.ui.components.planReviewOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The content shown for pending questions: a [PlanReviewPanel] when they form a plan review,
 * otherwise a regular [QuestionsPanel].
 */
internal class QuestionsPanelContent(
    private val scope: CoroutineScope,
    private val answerRefused: String,
    private val answerUnsent: String,
    private val onError: (String?) -> Unit,
    private val store: SessionStore,
    private val draft: ComposerDraft,
) {
    /**
     * Decides once per composition which panel to render, based on whether the items parse as a
     * plan review.
     */
    @Composable
    operator fun invoke(questions: PendingQuestions) {
        // A null result means the items are not a plan review, so the else branch renders the
        // generic panel.
        val review = remember(questions.rpcId) { questions.items.planReviewOf() }
        // Keyed on the rpc id, so it resets whenever a new question arrives.
        var planBusy by remember(questions.rpcId) { mutableStateOf(false) }
        if (review != null) {
            // The flag is set before launching so the panel shows as sending at once. On success
            // it stays true until a new rpcId resets the remembered state.
            val settle = { block: suspend () -> QuestionOutcome ->
                planBusy = true
                scope.launch {
                    // block() runs inside the coroutine, so the store call suspends outside
                    // composition. A null refusal means success, and nothing further happens.
                    refusalOf(answerRefused, answerUnsent, block())
                        ?.let { refusal ->
                            planBusy = false
                            // The busy flag is cleared before reporting, so the user can try
                            // again.
                            onError(refusal)
                        }
                }
            }
            // Answers the plan question with the chosen option.
            val approve = { approval: AskUserQuestionOption ->
                settle {
                    // The answer holds a single item keyed by the review id, whose only value is
                    // the option label.
                    store.answerQuestions(
                        questions.sessionId,
                        AskUserQuestionAnswer(
                            listOf(AskUserQuestionAnswerItem(review.id, listOf(approval.label))),
                        ),
                    )
                }
            }
            // Built the same way as approve, but only reached when review.decline is non-null.
            val decline = { option: AskUserQuestionOption ->
                settle {
                    store.answerQuestions(
                        questions.sessionId,
                        AskUserQuestionAnswer(
                            listOf(AskUserQuestionAnswerItem(review.id, listOf(option.label))),
                        ),
                    )
                }
            }
            // onSkip clears the draft right away, before the skip is sent, even if it is later
            // refused.
            PlanReviewPanel(
                review = review,
                sending = planBusy,
                onApprove = { approve(review.approve) },
                onDecline = { review.decline?.let(decline) },
                onSkip = {
                    draft.setText("")
                    settle { store.skipQuestions(questions.sessionId) }
                },
            )
        } else {
            // Here the callbacks return the refusal text to the panel itself, with no busy flag or
            // onError call.
            QuestionsPanel(
                requestKey = questions.rpcId,
                questions = questions.items,
                onSubmit = { answer ->
                    refusalOf(answerRefused, answerUnsent, store.answerQuestions(questions.sessionId, answer))
                },
                onDismiss = {
                    refusalOf(answerRefused, answerUnsent, store.dismissQuestions(questions.sessionId))
                },
            )
        }
    }
}
