/*
 * Serializable value whose opened flag defaults to true when missing from input.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class HostOpenPathValue(
    val opened: Boolean = true,
)
