/*
 * Serializable result of an approval, pairing its id with a plain-string outcome.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalDecidedData(
    val id: String,
    val outcome: String,
)
