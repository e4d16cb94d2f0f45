/*
 * A serializable message that pairs an rpcId with its result, where type defaults to
 * "server-response" and the result is converted to JSON by RpcResultJsonSerializer.
 */
package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ServerResponse(
    val type: String = "server-response",
    val rpcId: String,
    @Serializable(with = RpcResultJsonSerializer::class)
    val result: RpcResult<JsonElement>,
)
