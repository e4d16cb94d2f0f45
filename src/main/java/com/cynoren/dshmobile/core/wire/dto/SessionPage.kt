/*
 * Serializable page of session history records, each encoded by a custom serializer; missing
 * fields decode as an empty list and false.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionPage(
    val records: List<@Serializable(with = SessionHistoryRecordSerializer::class) SessionHistoryRecord> = emptyList(),
    val hasMore: Boolean = false,
)
