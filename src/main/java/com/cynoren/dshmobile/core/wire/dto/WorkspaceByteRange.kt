/*
 * Serializable offset-and-length byte window; omitted fields fall back to offset zero and 262,144
 * bytes.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceByteRange(
    val offset: Long = 0L,
    val length: Int = 262_144,
)
