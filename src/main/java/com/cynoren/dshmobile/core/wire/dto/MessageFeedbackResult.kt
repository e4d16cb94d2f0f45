package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * The answer to a feedback call: when [ok], [value] holds the session's feedback after the call;
 * otherwise [error] tells why it was refused.
 */
@Serializable
data class MessageFeedbackResult(
    val ok: Boolean,
    val value: MessageFeedbackListValue? = null,
    val error: MessageFeedbackFailure? = null,
)
