package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.RemoteStreamMux
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

/**
 * Session-follow stream task.
 *
 * Opens `session/follow` on [mux] with [args] and passes every frame to [FollowFrameCollector].
 * Cancellation is rethrown; any other failure is logged and reported as a connection error.
 */
internal class FollowStreamTask(
    private val mux: RemoteStreamMux,
    private val args: JsonObject,
    private val store: SessionStore,
    private val sessionId: String,
) {

    /** Opens the follow stream and runs it to transport end/error. */
    suspend operator fun CoroutineScope.invoke() {
        // runCatching also catches cancellation, so it is rethrown below; otherwise this task
        // would outlive a cancelled scope.
        runCatching {
            mux.openStream("session/follow", args).collect(FollowFrameCollector(store, sessionId))
        }
            .onFailure { error ->
                if (error is CancellationException) throw error
                store.log("session/follow ended for $sessionId", error)
                // Only failures reach here; a normal stream end sets no connection error. The
                // message may be null.
                store.setConnectionError(error.message)
            }
    }
}
