package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

// The mobile view of one credential ref. The raw secret is not on the wire; only
// `configured`, `source` and `writable` are carried.
@Serializable
data class CredentialView(
    val configured: Boolean,
    // Optional and nullable, so a payload without `source` still decodes.
    val source: String? = null,
    val writable: Boolean,
)
