package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.dto.PluginBundle
import com.cynoren.dshmobile.core.wire.pluginBundles

/**
 * Plugin-bundle read used while probing features.
 */
internal class PluginBundlesProbe(private val api: DshApiClient) {
    /** Fetches the plugin bundles from [api]. */
    suspend operator fun invoke(): RpcResult<List<PluginBundle>> = api.pluginBundles()
}
