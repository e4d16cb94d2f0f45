package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.SessionControlFrame
import com.cynoren.dshmobile.core.wire.dto.SessionControlFrameSerializer
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

/**
 * Collector for the [SessionStore] `session/control` feed.
 *
 * Decoded frames are handed to [SessionStore.handleControlFrame]; undecodable frames are dropped.
 *
 * @property store receives decoded frames for merge.
 */
internal class ControlFrameCollector(private val store: SessionStore) : FlowCollector<JsonElement> {

    override suspend fun emit(value: JsonElement) {
        // Frames that fail to decode are dropped without a log here; collection continues with
        // later frames.
        store.decodeOrNull(SessionControlFrameSerializer, value)?.let(store::handleControlFrame)
    }
}
