package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One page of an automation's deliveries, newest first: [nextBefore] is the cursor of the next page,
 * [retention] how long records are kept. A [code] means the page could not be read. At the oldest
 * end, records may be unavailable or pruned by the retention limit.
 */
@Serializable
data class AutomationHistory(
    val records: List<DeliveryRecord> = emptyList(),
    val nextBefore: String? = null,
    val retention: JsonObject? = null,
    val code: String? = null,
    val earlierRecordsUnavailable: Boolean = false,
    val earlierRecordsPruned: Boolean = false,
)
