/*
 * Trims the spec and registry fields and asks the host to inspect that plugin, returning its
 * RpcResult unchanged.
 */
package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.MutableState
import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.dto.PluginInspection
import com.cynoren.dshmobile.core.wire.inspectPlugin

internal suspend fun inspectPluginCall(
    client: DshApiClient,
    spec: MutableState<String>,
    registry: MutableState<String>,
): RpcResult<PluginInspection> {
    // Only trimmed: a blank spec is still sent, as an empty string.
    val specValue = spec.value.trim()
    // A blank registry means the host's default one.
    val registryValue = registry.value.trim().ifBlank { null }
    return inspectPlugin(client, specValue, registryValue)
}
