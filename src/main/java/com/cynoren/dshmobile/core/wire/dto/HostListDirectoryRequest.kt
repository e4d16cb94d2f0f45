/*
 * Serializable request whose path may be left out and then decodes as null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class HostListDirectoryRequest(
    val path: String? = null,
)
