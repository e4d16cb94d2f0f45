/*
 * Serializable title paired with an integer seq; neither has a default, so both must be present to
 * decode.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
public data class SessionRenameValue(
    val title: String,
    val seq: Int,
)
