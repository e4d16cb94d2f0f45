/*
 * Attaches per-store state to SessionStore from outside the class. A weak map keyed by store holds
 * one FeatureState per store, made on first access, and that state holds the plugin snapshot flow
 * and the composer drafts. refreshPlugins writes the flow, and composers hands out one
 * ComposerDraft per key.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.dto.PluginInventoryEntry
import com.cynoren.dshmobile.core.wire.dto.PluginInventorySnapshot
import com.cynoren.dshmobile.core.wire.managedPlugins
import com.cynoren.dshmobile.ui.screens.main.ComposerDraft
import com.cynoren.dshmobile.ui.screens.main.ComposerKey
import java.util.WeakHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the store keeps for the plugin and automation screens, beside its own fields. */
private class FeatureState {
    val plugins = MutableStateFlow<PluginInventorySnapshot?>(null)
    val composers = ComposerDrafts()
}

/** The composers of a store's sessions, each made on first use. */
class ComposerDrafts internal constructor() {
    /**
     * Guarded by synchronizing on the map itself. getOrPut makes a draft once per key, so later
     * gets return the same instance.
     */
    private val drafts = HashMap<ComposerKey, ComposerDraft>()

    operator fun get(key: ComposerKey): ComposerDraft = synchronized(drafts) { drafts.getOrPut(key) { ComposerDraft(key) } }
}

/**
 * Weak keys let a store that is no longer referenced elsewhere take its state with it. All access
 * synchronizes on this map.
 */
private val featureStates = WeakHashMap<SessionStore, FeatureState>()

private val SessionStore.features: FeatureState
    get() = synchronized(featureStates) { featureStates.getOrPut(this) { FeatureState() } }

/** The active host's installed plugins as last read by [refreshPlugins]; null until read. */
val SessionStore.plugins: StateFlow<PluginInventorySnapshot?> get() = features.plugins

/** Reads the active host's plugins into [plugins]; an unanswered call leaves it as it was. */
suspend fun SessionStore.refreshPlugins() {
    val host = activeHostKey
    val api = apiForHost(host) ?: return
    val result = featureCall(HarnessFeature.PLUGIN_MANAGEMENT, api) { api.managedPlugins() }
    // The host is captured before the suspending call; if the active host changed meanwhile, the
    // answer belongs to the old host and is dropped.
    if (result is RpcResult.Ok && host == activeHostKey) {
        features.plugins.value = PluginInventorySnapshot(result.value.map { PluginInventoryEntry(it.entryId, it.moduleName, it.enabled) })
    }
}

/** One composer per session of a host for the life of the store, so a draft staged for a session is there when it opens. */
val SessionStore.composers: ComposerDrafts get() = features.composers
