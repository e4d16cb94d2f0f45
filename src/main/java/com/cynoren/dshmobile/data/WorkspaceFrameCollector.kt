package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.WorkspaceFollowFrame
import com.cynoren.dshmobile.core.wire.dto.WorkspaceFollowFrameSerializer
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

/**
 * Collector for the [SessionStore] `workspace/follow` feed.
 *
 * @property store receives decoded frames for merge.
 */
internal class WorkspaceFrameCollector(private val store: SessionStore) : FlowCollector<JsonElement> {

    override suspend fun emit(value: JsonElement) {
        // Frames that fail to decode are skipped without logging, so a malformed frame never stops
        // the workspace feed.
        store.decodeOrNull(WorkspaceFollowFrameSerializer, value)?.let(store::handleWorkspaceFrame)
    }
}
