/*
 * Serializable byte-read options; a missing range or base file decodes as null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceByteReadOptions(
    val range: WorkspaceByteRange? = null,
    val baseFile: String? = null,
)
