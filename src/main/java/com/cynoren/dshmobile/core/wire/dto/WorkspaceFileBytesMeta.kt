package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Metadata describing a slice of a workspace file's bytes:
 * `{ absolutePath, version, bytes, offset, eof }`.
 */
@Serializable
data class WorkspaceFileBytesMeta(
    val absolutePath: String,
    val version: String,
    val bytes: Long? = null,
    val offset: Long = 0,
    val eof: Boolean = true,
)
