/*
 * Holds a compaction-start payload; when decoding, only compactionId is required, the other fields
 * defaulting to null.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class CompactionStartData(
    val compactionId: String,
    val sourceCommandId: String? = null,
    val turn: Int? = null,
)
