/*
 * Serializable path and version string, plus a byte count that decodes to null when absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceFileStat(
    val absolutePath: String,
    val version: String,
    val bytes: Long? = null,
)
