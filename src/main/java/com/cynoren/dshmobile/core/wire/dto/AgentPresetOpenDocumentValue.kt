/*
 * Serializable value holding an opened flag and an optional path, which may be absent when
 * decoding because it defaults to null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class AgentPresetOpenDocumentValue(
    val opened: Boolean,
    val path: String? = null,
)
