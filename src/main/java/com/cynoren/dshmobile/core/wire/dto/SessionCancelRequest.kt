package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** SessionCancel/request — 指定セッションへの中断要求。 */
@Serializable
public data class SessionCancelRequest(
    val sessionId: String,
)
