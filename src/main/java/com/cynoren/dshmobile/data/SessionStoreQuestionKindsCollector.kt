/*
 * Reduces the question-card list to its pending kinds and stores that snapshot in SessionStore
 * while holding its lock.
 */
package com.cynoren.dshmobile.data

import kotlinx.coroutines.flow.FlowCollector

internal class SessionStoreQuestionKindsCollector(private val owner: SessionStore) : FlowCollector<List<QuestionCardState>> {
    override suspend fun emit(allQuestions: List<QuestionCardState>) {
        val snapshot = allQuestions.pendingQuestionKinds()
        synchronized(owner.lock) {
            // Sessions are re-emitted, still under the lock, only when the snapshot changes, so an
            // identical update emits nothing.
            if (owner.modernQuestionKinds != snapshot) {
                owner.modernQuestionKinds = snapshot
                owner.emitSessionsLocked()
            }
        }
    }
}
