/*
 * Serializable pair of a workspace id and the title to give it.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceRenameRequest(val workspaceId: String, val title: String)
