package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.ApprovalRequestEvent

/** A tool call of [sessionId] waiting for the user's approval, raised by the `$events` request [rpcId]. */
data class PendingApproval(
    val sessionId: String,
    val rpcId: String,
    val request: ApprovalRequestEvent,
)
