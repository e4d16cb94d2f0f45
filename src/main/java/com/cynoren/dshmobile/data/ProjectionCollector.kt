package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.session.ConversationSnapshot
import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement

/**
 * Maps each snapshot to the projection stored under [key], decoded with [serializer].
 *
 * Emits null when there is no snapshot, no such projection, or the projection does not decode.
 */
internal class ProjectionCollector<T>(
    private val collector: FlowCollector<T?>,
    private val key: String,
    private val store: SessionStore,
    private val serializer: KSerializer<T>,
) : FlowCollector<ConversationSnapshot?> {

    override suspend fun emit(value: ConversationSnapshot?) {
        // A projection that fails to decode becomes null instead of throwing, so one bad
        // projection never ends the downstream flow.
        val decoded = value?.projections
            ?.get(key)
            ?.let { runCatching { decodeFromJsonElement(serializer, it) }.getOrNull() }
        // Null is emitted too, so collectors see a projection vanish rather than keep its last
        // value.
        collector.emit(decoded)
    }
}
