package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.AskUserQuestionItem

/** Questions the agent of [sessionId] asks the user, raised by the `$events` request [rpcId]. */
data class PendingQuestions(
    val sessionId: String,
    val rpcId: String,
    val items: List<AskUserQuestionItem>,
)
