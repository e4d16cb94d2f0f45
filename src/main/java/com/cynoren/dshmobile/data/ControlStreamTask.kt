package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.RemoteStreamMux
import kotlinx.coroutines.CoroutineScope

/**
 * Control stream task.
 *
 * Opens the `session/control` feed and merges frames until it ends.
 * Stream end is logged, not surfaced.
 */
internal class ControlStreamTask(
    private val mux: RemoteStreamMux,
    private val store: SessionStore,
) {

    /** Opens the control stream and runs it to transport end. */
    suspend operator fun CoroutineScope.invoke() {
        // Any failure is only logged, never rethrown or set as a connection error, so a dropped
        // control feed stays quiet.
        runCatching { mux.openStream("session/control").collect(ControlFrameCollector(store)) }
            .onFailure { error -> store.log("session/control ended", error) }
    }
}
