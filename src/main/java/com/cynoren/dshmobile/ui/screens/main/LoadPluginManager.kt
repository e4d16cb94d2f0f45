/*
 * Fetches plugin bundles, managed plugins and registries, one after another, and writes them into
 * Compose state holders only if the requested host is still the active one.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState

import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.core.wire.managedPlugins
import com.cynoren.dshmobile.core.wire.pluginRegistries
import com.cynoren.dshmobile.core.wire.pluginBundles
import com.cynoren.dshmobile.core.wire.dto.ManagedPlugin
import com.cynoren.dshmobile.core.wire.dto.PluginBundle
import com.cynoren.dshmobile.core.wire.dto.PluginRegistries
import com.cynoren.dshmobile.data.HarnessFeature
import com.cynoren.dshmobile.data.SessionStore

/** Loads the plugin manager snapshot. */
private suspend fun loadPluginManager(
    client: DshApiClient,
    store: SessionStore,
    host: String,
    bundles: MutableState<List<PluginBundle>>,
    plugins: MutableState<List<ManagedPlugin>>,
    registries: MutableState<PluginRegistries>,
    loaded: MutableState<Boolean>,
) {
    // All three fetches are passed to store.featureCall under this same plugin-management feature.
    val feature = HarnessFeature.PLUGIN_MANAGEMENT
    val resolvedBundles = featureValue(store.featureCall(feature, client) { client.pluginBundles() })
    val resolvedPlugins = featureValue(store.featureCall(feature, client) { client.managedPlugins() })
    val resolvedRegistries = featureValue(store.featureCall(feature, client) { client.pluginRegistries() })
    // Ignore results that arrive after the active host has changed.
    if (store.activeHostKey != host) return
    // States are written only after every fetch has finished, so the lists never mix old and new
    // data. If the host changed meanwhile, all four holders keep their previous values.
    bundles.value = resolvedBundles
    plugins.value = resolvedPlugins
    registries.value = resolvedRegistries
    // loaded is set last, so anything that reads it sees the lists already filled.
    loaded.value = true
}
