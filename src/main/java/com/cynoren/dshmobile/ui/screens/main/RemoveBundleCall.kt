package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.dto.PluginBundle
import com.cynoren.dshmobile.core.wire.dto.PluginChangeResult
import com.cynoren.dshmobile.core.wire.removePluginBundle

/**
 * Removes [bundle] from the host by its [PluginBundle.name].
 */
internal suspend fun removeBundleCall(
    client: DshApiClient,
    bundle: PluginBundle,
): RpcResult<PluginChangeResult> = removePluginBundle(client, bundle.name)
