/*
 * Serializable result listing archived session IDs; a missing field decodes as an empty list.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceArchiveSessionValue(
    val archivedSessionIds: List<String> = emptyList(),
)
