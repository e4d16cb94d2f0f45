/*
 * Decodes raw JSON follow frames into JobFollowFrame values with SessionStore's decodeOrNull and
 * forwards each successful result to the wrapped downstream collector.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.JobFollowFrame
import com.cynoren.dshmobile.core.wire.dto.JobFollowFrameSerializer
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

/**
 * Downstream receives only decoded frames and never sees the raw JsonElement.
 */
internal class SessionStoreFollowJobCollector(private val owner: SessionStore, private val downstream: FlowCollector<JobFollowFrame>) :
    FlowCollector<JsonElement> {
    override suspend fun emit(value: JsonElement) {
        // Frames that fail to decode are skipped.
        owner.decodeOrNull(JobFollowFrameSerializer, value)?.let { downstream.emit(it) }
    }
}
