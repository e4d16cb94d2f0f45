package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * SessionCancel/value — the answer to an interrupt request.
 * `accepted` defaults to true and, unless defaults are encoded, is left off the wire at that value.
 */
@Serializable
public data class SessionCancelValue(
    val accepted: Boolean = true,
)
