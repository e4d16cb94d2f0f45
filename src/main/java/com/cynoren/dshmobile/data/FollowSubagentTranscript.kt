/*
 * Streams a child session's follow frames and, after every frame that passes the host and session
 * check, rebuilds the whole visible conversation rather than patching it. Snapshot frames reset
 * the durable record list and reseed the live assistant state, Entry frames add durable records
 * and pass them to the live state, and stream frames change only the live state. The three locals
 * persist across frames for the life of the stream.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.session.AssistantLiveState
import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.session.EventFold
import com.cynoren.dshmobile.core.session.SessionEventEnvelope
import com.cynoren.dshmobile.core.wire.RemoteStreamMux
import com.cynoren.dshmobile.core.wire.dto.SessionFollowFrame
import com.cynoren.dshmobile.core.wire.dto.SessionFollowFrameSerializer
import com.cynoren.dshmobile.core.wire.dto.SessionFollowRequest
import com.cynoren.dshmobile.core.wire.encodeToJsonElement
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Follows a subagent's child session over `session/follow`, merging durable
 * records and the assistant live stream into the subagent conversation.
 * Frames are ignored once the active host or current session changes.
 */
internal suspend fun followSubagentTranscript(
    mux: RemoteStreamMux,
    store: SessionStore,
    request: SessionFollowRequest,
    host: String,
    sid: String,
    childSessionId: String
) {
    val baseRecords = ArrayList<SessionEventEnvelope>()
    val live = AssistantLiveState()
    var hasMore = false
    try {
        mux.openStream("session/follow", buildJsonObject {
            put("request", encodeToJsonElement(SessionFollowRequest.serializer(), request))
        }).collect { raw ->
            if (store.activeHostKey != host || store.currentSessionId.value != sid) return@collect
            when (val frame = store.decodeOrNull(SessionFollowFrameSerializer, raw)) {
                is SessionFollowFrame.Snapshot -> {
                    baseRecords.clear()
                    baseRecords.addAll(store.expandRecords(frame.records))
                    live.seed(frame.assistantStream)
                    hasMore = frame.hasMore
                }
                is SessionFollowFrame.Entry -> {
                    for (envelope in store.expandRecords(listOf(frame.record))) {
                        // Records whose seq is already held are skipped by a linear scan, but
                        // acceptDurable still runs for them.
                        if (baseRecords.none { it.seq == envelope.seq }) baseRecords.add(envelope)
                        val data = envelope.data as? JsonObject
                        live.acceptDurable(
                            envelope.type,
                            data?.get("turn")?.jsonPrimitive?.intOrNull,
                            data?.get("step")?.jsonPrimitive?.intOrNull,
                            envelope.seq,
                            envelope.surfaceOp
                        )
                    }
                }
                is SessionFollowFrame.AssistantStream -> live.accept(frame.frame)
                // An undecodable frame changes no state but still falls through to the refold
                // below.
                null -> Unit
            }
            // Entries are appended in arrival order, so records are sorted by seq before folding.
            val visible = EventFold(childSessionId).fold(
                baseRecords.sortedBy { it.seq },
                live.transientEnvelopes()
            )
            // hasMore changes only on Snapshot frames; later entries keep the last snapshot's
            // value.
            store._subagentConversation.value = visible.copy(hasMore = hasMore)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that stopping the follow is not reported as a connection
        // error.
        throw error
    } catch (error: Exception) {
        // Any other failure ends the follow and reports its message, and the last published
        // conversation stays as it was.
        store.setConnectionError(error.message)
    }
}
