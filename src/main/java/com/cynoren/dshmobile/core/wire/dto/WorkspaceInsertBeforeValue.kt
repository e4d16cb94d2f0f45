/*
 * Serializable list of workspace IDs; decodes to an empty list when the field is absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceInsertBeforeValue(
    val workspaceIds: List<String> = emptyList(),
)
