/*
 * Defines a serializable request holding one parentSessionId, which has no default, so decoding
 * fails without it.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
public data class SubagentListRequest(
    public val parentSessionId: String,
)
