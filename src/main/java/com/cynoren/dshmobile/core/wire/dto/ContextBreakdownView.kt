package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Input-token composition snapshot for one session.
 *
 * - [systemTokens]: tokens attributed to the system message.
 * - [toolsTokens]: tokens attributed to the tool specifications.
 * - [messageTokens]: tokens attributed to the conversation messages.
 */
@Serializable
data class ContextBreakdownView(
    val systemTokens: Long = 0,
    val toolsTokens: Long = 0,
    val messageTokens: Long = 0,
) {
    /**
     * Derived and not serialized; absent fields default to 0, so 100 + 0 + 50 gives 150.
     */
    val total: Long get() = systemTokens + toolsTokens + messageTokens
}
