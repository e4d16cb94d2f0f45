package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** The outcome of changing an automation: whether it was [deleted], or the [code] and [message] of a refusal. */
@Serializable
data class AutomationMutation(
    val deleted: Boolean? = null,
    val code: String? = null,
    val message: String? = null,
)
