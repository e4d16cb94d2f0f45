/*
 * Serializable session id plus its activity list, which decodes as empty when the field is absent.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceSessionActiveDetails(
    val sessionId: String,
    val activity: List<SessionActivity> = emptyList(),
)
