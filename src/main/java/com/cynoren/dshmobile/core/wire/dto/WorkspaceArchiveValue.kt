/*
 * Serializable result holding archived session IDs, which default to an empty list when absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceArchiveValue(
    val archivedSessionIds: List<String> = emptyList(),
)
