/*
 * Composable row that draws one managed plugin's toggle inside a column by handing all of its
 * inputs to PluginToggle.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.cynoren.dshmobile.core.wire.dto.ManagedPlugin
import com.cynoren.dshmobile.data.SessionStore

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.PluginToggleRow(
    plugin: ManagedPlugin,
    busy: Boolean,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    store: SessionStore,
    host: String,
    offline: String,
    revision: MutableIntState,
) {
    // Every parameter is forwarded unchanged by name. The loading, error and revision holders are
    // the same objects, so any change PluginToggle makes to them is visible to the caller.
    PluginToggle(
        plugin = plugin,
        busy = busy,
        scope = scope,
        loading = loading,
        error = error,
        store = store,
        host = host,
        offline = offline,
        revision = revision,
    )
}
