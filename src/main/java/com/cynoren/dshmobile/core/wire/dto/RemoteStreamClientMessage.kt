/*
 * Client-side messages for a remote stream, each tagged with a type string and a streamId: Open
 * starts a stream against an endpoint, Item sends a value, and End or Cancel closes it; encoding
 * goes through RemoteStreamClientMessageSerializer instead of default polymorphic handling.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable(with = RemoteStreamClientMessageSerializer::class)
internal sealed class RemoteStreamClientMessage {
    /**
     * Each subclass defaults this to its own tag, but callers can pass any string.
     */
    abstract val type: String

    @Serializable
    data class Open(
        override val type: String = "open",
        val streamId: String,
        val endpoint: String,
        val payload: JsonElement,
    ) : RemoteStreamClientMessage()

    @Serializable
    data class Item(
        override val type: String = "item",
        val streamId: String,
        val value: JsonElement,
    ) : RemoteStreamClientMessage()

    @Serializable
    data class End(
        override val type: String = "end",
        val streamId: String,
    ) : RemoteStreamClientMessage()

    @Serializable
    data class Cancel(
        override val type: String = "cancel",
        val streamId: String,
    ) : RemoteStreamClientMessage()
}
