/*
 * Serializable offset and limit pair; missing fields decode to 1 and 500.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceFileRange(
    val offset: Int = 1,
    val limit: Int = 500,
)
