/*
 * Serializable request that names the target workspace by its workspaceId string.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceDeleteRequest(val workspaceId: String)
