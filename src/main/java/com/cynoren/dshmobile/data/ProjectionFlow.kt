/*
 * Turns a flow of conversation snapshots into a flow of one projection, decoding the entry under
 * key from each snapshot with serializer, or null if absent.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.session.ConversationSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.KSerializer

/**
 * Projection collector wrapper.
 */
internal class ProjectionFlow<T>(
    private val source: Flow<ConversationSnapshot?>,
    private val key: String,
    private val store: SessionStore,
    private val serializer: KSerializer<T>,
) : Flow<T?> {

    override suspend fun collect(collector: FlowCollector<T?>) {
        // Every collect starts a new collection of source.
        source.collect(ProjectionCollector(collector, key, store, serializer))
    }
}
