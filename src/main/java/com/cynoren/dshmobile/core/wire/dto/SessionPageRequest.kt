/*
 * Serializable page request carrying a custom-serialized session address and a required
 * throughSeq; beforeSeq and maxMessages are optional and default to null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionPageRequest(
    @Serializable(with = SessionAddressSerializer::class)
    val address: SessionAddress,
    val throughSeq: Int,
    val beforeSeq: Int? = null,
    val maxMessages: Int? = null,
)
