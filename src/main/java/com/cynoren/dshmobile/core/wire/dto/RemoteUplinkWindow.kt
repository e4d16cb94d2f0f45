/*
 * Serializable value holding two integers, maxBytes and frameOverheadBytes, with no defaults.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses the property names as the serialized keys.
 */
@Serializable
data class RemoteUplinkWindow(
    val maxBytes: Int,
    val frameOverheadBytes: Int,
)
