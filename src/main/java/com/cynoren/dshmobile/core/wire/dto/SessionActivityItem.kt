/*
 * Serializable wire item: required id, optional label defaulting to null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionActivityItem(
    val id: String,
    val label: String? = null,
)
