/*
 * Shows one managed plugin as a toggle row labelled with its module name, with its read-only
 * reason as text when it has one. A change runs through pluginManagerRun, so it shares loading and
 * error with the other plugin-manager actions given the same holders. Inside that run the enable
 * call goes through featureCall for plugin management, then the unwrapped result is recorded for
 * the host and the revision is bumped, in that order.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.core.wire.dto.ManagedPlugin
import com.cynoren.dshmobile.core.wire.featureValue
import com.cynoren.dshmobile.core.wire.setPluginEnabled
import com.cynoren.dshmobile.data.HarnessFeature
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.ToggleRow
import kotlinx.coroutines.CoroutineScope

/**
 * A plugin's switch: flips it on the host, records the change for [host] and bumps [revision] once
 * the host accepted it; a read-only plugin shows why and cannot be switched.
 */
@Composable
internal fun PluginToggle(
    plugin: ManagedPlugin,
    busy: Boolean,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    store: SessionStore,
    host: String?,
    offline: String?,
    revision: MutableIntState,
) {
    ToggleRow(
        technicalDisplay(plugin.moduleName),
        plugin.enabled,
        plugin.readOnlyReason?.let { stringResource(pluginReason(it)) },
        !busy && plugin.readOnlyReason == null,
    ) {
        // The value sent is !plugin.enabled as of this composition. If the call throws, neither
        // the record nor the bump happens.
        pluginManagerRun(scope, store, host, offline, loading, error) { client ->
            val result = featureValue(store.featureCall(HarnessFeature.PLUGIN_MANAGEMENT, client) { client.setPluginEnabled(plugin.entryId, !plugin.enabled) })
            // Without a host the record is skipped, but the revision still increases.
            if (host != null) store.pluginOperations.changed(host, result)
            revision.intValue++
        }
    }
}
