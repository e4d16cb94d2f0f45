/*
 * Serializable request body holding two required strings, a path and a name.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class HostCreateDirectoryRequest(
    val path: String,
    val name: String,
)
