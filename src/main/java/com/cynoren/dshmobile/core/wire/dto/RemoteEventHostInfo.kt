/*
 * Holds one home string, serializable through kotlinx.serialization.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/**
 * Home has no default, so decoding fails when the field is missing.
 */
@Serializable
data class RemoteEventHostInfo(val home: String)
