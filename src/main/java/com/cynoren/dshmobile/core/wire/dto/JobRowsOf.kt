/*
 * Pulls job views out of a list frame, tolerating malformed input.
 */
package com.cynoren.dshmobile.core.wire.dto

import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import kotlinx.serialization.json.JsonElement

/**
 * The job rows of a job list frame, or null when [frame] is not a rows frame. Rows that do not read
 * as a job are left out.
 */
fun jobRowsOf(frame: JsonElement): List<JobView>? {
    // A frame that does not decode as a JobListFrame gives null rather than an exception.
    val list = runCatching { decodeFromJsonElement(JobListFrame.serializer(), frame) }.getOrNull() ?: return null
    if (list.type != "rows") return null
    // Example: a rows frame holding three rows, one malformed, gives two views.
    return list.jobs.mapNotNull { row -> runCatching { decodeFromJsonElement(JobView.serializer(), row) }.getOrNull() }
}
