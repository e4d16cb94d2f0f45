/*
 * Wraps the host's plugin-management RPCs on DshApiClient.call and returns each RpcResult as it
 * comes, for the caller to unwrap, for example with featureValue. The three listings send an empty
 * object. The changes name their target: a bundle by name or a single plugin entry by entryId.
 */
package com.cynoren.dshmobile.core.wire

import com.cynoren.dshmobile.core.wire.dto.ManagedPlugin
import com.cynoren.dshmobile.core.wire.dto.PluginBundle
import com.cynoren.dshmobile.core.wire.dto.PluginChangeResult
import com.cynoren.dshmobile.core.wire.dto.PluginInspection
import com.cynoren.dshmobile.core.wire.dto.PluginRegistries
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/*
 * Plugin-management calls (see DshApiClient.kt for the envelope):
 * - plugins/bundles          {} -> [PluginBundle]
 * - plugins/list             {} -> [ManagedPlugin]
 * - plugins/registries       {} -> PluginRegistries
 * - plugins/setBundleEnabled {"request":{"name","enabled"}} -> PluginChangeResult
 * - plugins/setEnabled       {"request":{"entryId","enabled"}} -> PluginChangeResult
 * - plugins/inspect          {"request":{"spec","registry"?}} -> PluginInspection
 * - plugins/removeBundle     {"request":{"name"}} -> PluginChangeResult
 */

suspend fun DshApiClient.pluginBundles(): RpcResult<List<PluginBundle>> =
    call("plugins/bundles", JsonObject(emptyMap()), ListSerializer(PluginBundle.serializer()))

suspend fun DshApiClient.managedPlugins(): RpcResult<List<ManagedPlugin>> =
    call("plugins/list", JsonObject(emptyMap()), ListSerializer(ManagedPlugin.serializer()))

suspend fun DshApiClient.pluginRegistries(): RpcResult<PluginRegistries> =
    call("plugins/registries", JsonObject(emptyMap()), PluginRegistries.serializer())

/**
 * Switches a whole bundle, identified by its name.
 */
suspend fun DshApiClient.setBundleEnabled(name: String, enabled: Boolean): RpcResult<PluginChangeResult> =
    call(
        "plugins/setBundleEnabled",
        requestOf {
            put("name", name)
            put("enabled", enabled)
        },
        PluginChangeResult.serializer(),
    )

/**
 * Switches one plugin entry by its entryId, not by bundle name.
 */
suspend fun DshApiClient.setPluginEnabled(entryId: String, enabled: Boolean): RpcResult<PluginChangeResult> =
    call(
        "plugins/setEnabled",
        requestOf {
            put("entryId", entryId)
            put("enabled", enabled)
        },
        PluginChangeResult.serializer(),
    )

/** What installing [spec] from [registry] (null: the host's default) would bring. */
suspend fun inspectPlugin(client: DshApiClient, spec: String, registry: String?): RpcResult<PluginInspection> =
    client.call(
        "plugins/inspect",
        requestOf {
            put("spec", spec)
            // Omitted when null rather than sent as JSON null.
            registry?.let { put("registry", it) }
        },
        PluginInspection.serializer(),
    )

/**
 * Only the bundle name is sent.
 */
suspend fun removePluginBundle(client: DshApiClient, name: String): RpcResult<PluginChangeResult> =
    client.call("plugins/removeBundle", requestOf { put("name", name) }, PluginChangeResult.serializer())
