package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionIntent

/**
 * `sessionId` → the interaction kinds its pending cards need. Only open,
 * needs-action cards count. A card with a plan-review question lists as
 * `plan-review`, any other as `question`.
 */
public fun List<QuestionCardState>.pendingQuestionKinds(): Map<String, Set<String>> =
    filter { it.state == "open" && it.needsAction }
        .groupBy(QuestionCardState::sessionId) { card ->
            if (card.questions.any { it.intent is AskUserQuestionIntent.PlanReview }) {
                "plan-review"
            } else {
                "question"
            }
        }.mapValues { (_, kinds) -> kinds.toSet() }
