/*
 * Holds a code and a name; @Serializable lets kotlinx.serialization encode it.
 */
package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class RelayPairRequest(
    val code: String,
    val name: String,
)
