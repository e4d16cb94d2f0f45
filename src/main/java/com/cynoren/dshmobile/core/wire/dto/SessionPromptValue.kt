/*
 * Serializable prompt result where a missing accepted decodes as true and a missing command as
 * null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
public data class SessionPromptValue(
    val accepted: Boolean = true,
    val command: PromptCommand? = null,
)
