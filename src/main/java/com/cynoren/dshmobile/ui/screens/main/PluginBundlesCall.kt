package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.dto.PluginBundle
import com.cynoren.dshmobile.core.wire.pluginBundles

/**
 * Fetches the plugin bundles installed on the host.
 */
internal suspend fun fetchPluginBundles(client: DshApiClient): RpcResult<List<PluginBundle>> = client.pluginBundles()
