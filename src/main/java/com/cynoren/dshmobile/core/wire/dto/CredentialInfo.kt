/*
 * Serializable credential status; when decoding, absent fields default to unconfigured, no source
 * and not writable.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class CredentialInfo(
    val configured: Boolean = false,
    val source: String? = null,
    val writable: Boolean = false,
)
