/*
 * Defines a serializable payload with one accepted flag, which kotlinx.serialization sets to true
 * when the field is absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
public data class SubagentInterruptValue(
    public val accepted: Boolean = true,
)
