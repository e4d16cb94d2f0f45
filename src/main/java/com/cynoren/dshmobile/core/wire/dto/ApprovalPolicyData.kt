package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Approval policy event data.
 */
@Serializable
data class ApprovalPolicyData(
    val policy: String,
    val source: String? = null,
)
