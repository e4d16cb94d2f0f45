package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** `{"ref":"x"}` — request to unset a credential. */
@Serializable
data class CredentialsUnsetRequest(
    val ref: String,
)
