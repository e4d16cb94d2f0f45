package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.SessionFollowFrame
import com.cynoren.dshmobile.core.wire.dto.SessionFollowFrameSerializer
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

/**
 * Collector for the [SessionStore] `session/follow` feed.
 *
 * Each frame is decoded with [SessionStore.decodeOrNull] and handed to the matching store
 * mutator. Undecodable frames are logged and ignored rather than ending the collector.
 *
 * @property store receives every decoded frame: snapshot reconcile, appends, stream events.
 * @property sessionId id of the session this stream follows.
 */
internal class FollowFrameCollector(
    private val store: SessionStore,
    private val sessionId: String,
) : FlowCollector<JsonElement> {

    override suspend fun emit(value: JsonElement) {
        // Each frame kind goes to its own store mutator, always tagged with this collector's
        // sessionId.
        when (val frame = store.decodeOrNull(SessionFollowFrameSerializer, value)) {
            is SessionFollowFrame.Snapshot -> store.applyFollowSnapshot(sessionId, frame)
            is SessionFollowFrame.Entry -> store.applyFollowEntry(sessionId, frame.record)
            is SessionFollowFrame.AssistantStream -> store.applyAssistantFrame(sessionId, frame)
            // Logging instead of throwing keeps one undecodable frame from ending the follow
            // stream; later frames still arrive.
            null -> store.log("undecodable session/follow frame")
        }
    }
}
