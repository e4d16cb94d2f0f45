package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** Sole-field schema of a feedback record's `data` object. */
@Serializable
data class FeedbackRecordData(
    val text: String,
)
