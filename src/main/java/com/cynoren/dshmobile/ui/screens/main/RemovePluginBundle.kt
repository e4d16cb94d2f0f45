package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableIntState
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.dto.PluginBundle
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.data.HarnessFeature
import com.cynoren.dshmobile.data.SessionStore

/**
 * Removes [bundle] through the plugin-management feature, reports the change for [host] when
 * it is known, and then bumps [revision].
 */
internal suspend fun removeBundle(
    client: DshApiClient,
    store: SessionStore,
    host: String?,
    bundle: PluginBundle,
    revision: MutableIntState,
) {
    val response = store.featureCall(HarnessFeature.PLUGIN_MANAGEMENT, client) {
        removeBundleCall(client, bundle)
    }
    val result = featureValue(response)
    // With no host the change is not reported, yet revision is still bumped.
    host?.let { store.pluginOperations.changed(it, result) }
    // Incremented after every attempt, whatever the removal's result.
    revision.intValue = revision.intValue + 1
}
