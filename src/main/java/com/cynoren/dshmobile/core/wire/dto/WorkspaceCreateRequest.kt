/*
 * Serializable payload whose only field is a required path string.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceCreateRequest(val path: String)
