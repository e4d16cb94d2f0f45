package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** `{"ref":"x","value":"y"}` — request to set a credential. */
@Serializable
data class CredentialsSetRequest(
    val ref: String,
    val value: String,
)
