package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.JobFollowFrame
import com.cynoren.dshmobile.core.wire.dto.JobFollowFrameSerializer
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

/**
 * Adapts raw JSON to JobFollowFrame and forwards each decoded frame downstream in arrival order.
 */
internal class SessionStoreFollowJobCollector(private val owner: SessionStore, private val flow: FlowCollector<JobFollowFrame>) :
    FlowCollector<JsonElement> {
    override suspend fun emit(it: JsonElement) {
        // Frames that fail to decode are skipped.
        owner.decodeOrNull(JobFollowFrameSerializer, it)?.let { flow.emit(it) }
    }
}
