/*
 * Queued entry holding an id, a placement, preview text and raw JSON content.
 */
package com.cynoren.dshmobile.core.session

import kotlinx.serialization.json.JsonElement

data class QueueItem(
    val id: String,
    val placement: String,
    val previewText: String,
    val content: JsonElement,
)
