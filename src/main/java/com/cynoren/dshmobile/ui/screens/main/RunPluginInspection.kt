/*
 * Runs a plugin inspection through the store's plugin-management feature call and puts the
 * extracted value into the inspection state.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.dto.PluginInspection
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.data.HarnessFeature
import com.cynoren.dshmobile.data.SessionStore

internal suspend fun runPluginInspection(
    client: DshApiClient,
    store: SessionStore,
    spec: MutableState<String>,
    registry: MutableState<String>,
    inspection: MutableState<PluginInspection?>,
) {
    val response = store.featureCall(HarnessFeature.PLUGIN_MANAGEMENT, client) {
        inspectPluginCall(client, spec, registry)
    }
    // Each run replaces the previous inspection with what featureValue extracts from the response.
    inspection.value = featureValue(response)
}
