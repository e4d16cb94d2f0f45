package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.RemoteStreamMux
import kotlinx.coroutines.CoroutineScope

/**
 * Workspace stream task.
 *
 * Sibling of [ControlStreamTask] for the `workspace/follow` feed.
 */
internal class WorkspaceStreamTask(
    private val mux: RemoteStreamMux,
    private val store: SessionStore,
) {

    /** Opens the workspace-follow stream and runs it to transport end. */
    suspend operator fun CoroutineScope.invoke() {
        // Failures are logged only; unlike the session follow task, nothing is rethrown or set as
        // a connection error.
        runCatching {
            mux.openStream("workspace/follow").collect(WorkspaceFrameCollector(store))
        }.onFailure { error -> store.log("workspace/follow ended", error) }
    }
}
