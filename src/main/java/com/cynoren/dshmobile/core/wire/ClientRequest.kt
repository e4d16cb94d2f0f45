/*
 * The JSON body of every RPC POST; requestBody fills rpcId, method and payload, leaving type
 * defaulted.
 */
package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable data class ClientRequest(
    val type: String = "client-request",
    val rpcId: String,
    val method: String,
    val payload: JsonElement
)
