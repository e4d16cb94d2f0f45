/*
 * Serializable job text chunk; channel and gapBefore may be omitted, falling back to their
 * defaults.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class JobChunk(val at: Long, val text: String, val channel: String? = null, val gapBefore: Boolean = false)
