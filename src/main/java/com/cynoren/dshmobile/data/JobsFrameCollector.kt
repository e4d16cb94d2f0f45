package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.jobRowsOf
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

/**
 * Collector for a session's job frames.
 *
 * Extracts the job rows from each frame, turns job controls on, and replaces that session's jobs.
 * A frame without rows is skipped.
 *
 * @property store receives the merge and the capability flip.
 * @property sessionId id of the session these rows belong to.
 */
internal class JobsFrameCollector(
    private val store: SessionStore,
    private val sessionId: String,
) : FlowCollector<JsonElement> {

    override suspend fun emit(value: JsonElement) {
        // A frame without rows returns before the flag is set, so this collector turns job
        // controls on only after rows arrive.
        val rows = jobRowsOf(value) ?: return
        store._jobControls.value = true
        store.applyJobs(sessionId, rows)
    }
}
