package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionIntent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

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

/**
 * The question cards the harness has open on the active host, one per asked call, keyed by
 * [QuestionCardState.key]. The store adds and drops them as `$events` requests come and go.
 */
class QuestionSessions {
    private val _cards = MutableStateFlow<List<QuestionCardState>>(emptyList())
    val cards: StateFlow<List<QuestionCardState>> = _cards.asStateFlow()

    /** Shows [card], in place of an earlier card of the same call. */
    fun open(card: QuestionCardState) {
        _cards.update { list -> list.filterNot { it.key == card.key } + card }
    }

    /** Drops the card of a call the harness withdrew. */
    fun close(key: String) {
        _cards.update { list -> list.filterNot { it.key == key } }
    }

    fun hide(key: String, hidden: Boolean) = change(key) { it.copy(hidden = hidden) }

    fun focus(key: String, focused: Boolean) = change(key) { it.copy(focused = focused) }

    /** Another host or address: none of these cards concerns it. */
    fun reset() {
        _cards.value = emptyList()
    }

    /**
     * The connection dropped: the requests behind the cards died with it, so none waits for an
     * answer from here until the harness asks again.
     */
    fun disconnect() {
        _cards.update { list -> list.map { it.copy(needsAction = false) } }
    }

    internal fun change(key: String, edit: (QuestionCardState) -> QuestionCardState) {
        _cards.update { list -> list.map { if (it.key == key) edit(it) else it } }
    }
}
