package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

// Response to a describe request: one view per credential ref.
@Serializable
data class CredentialsDescribeValue(val credentials: Map<String, CredentialView> = emptyMap())
