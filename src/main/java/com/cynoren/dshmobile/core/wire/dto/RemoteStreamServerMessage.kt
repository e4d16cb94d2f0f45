/*
 * Models the server messages on a remote stream: an item with an optional JSON value, an error
 * carrying an RpcError, and an end marker, each with a default type string and a stream id.
 */
package com.cynoren.dshmobile.core.wire.dto

import com.cynoren.dshmobile.core.wire.RpcError
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The sealed class uses the custom serializer named here, while each subclass keeps its own
 * generated one.
 */
@Serializable(with = RemoteStreamServerMessageSerializer::class)
sealed class RemoteStreamServerMessage {
    abstract val type: String
    abstract val streamId: String

    @Serializable
    data class Item(
        override val type: String = "item",
        override val streamId: String,
        val value: JsonElement? = null,
    ) : RemoteStreamServerMessage()

    @Serializable
    data class Error(
        override val type: String = "error",
        override val streamId: String,
        val error: RpcError,
    ) : RemoteStreamServerMessage()

    @Serializable
    data class End(
        override val type: String = "end",
        override val streamId: String,
    ) : RemoteStreamServerMessage()
}
