package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

// Request body asking for a description of the given credential refs.
@Serializable
data class CredentialsDescribeRequest(val refs: List<String> = emptyList())
