/*
 * Passes each remote event frame, as the flow delivers it, straight to
 * SessionStore.handleEventFrame.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.RemoteEventFrame
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStoreEventCollector(private val owner: SessionStore) : FlowCollector<RemoteEventFrame> {
    override suspend fun emit(frame: RemoteEventFrame) {
        owner.handleEventFrame(frame)
    }
}
