/*
 * Maps RpcResult<JsonElement> to and from a JSON object tagged by a boolean ok, working on JSON
 * trees, so it runs only under a Json format; the casts to JsonEncoder and JsonDecoder throw under
 * any other.
 */
package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * An RPC result on the wire: `{"ok": true, "value": ...}` or
 * `{"ok": false, "error": {"code", "message", "details"}}`. A missing value reads as JSON null.
 */
object RpcResultJsonSerializer : KSerializer<RpcResult<JsonElement>> {
    /**
     * Describes the keys for tooling; serialize and deserialize handle the tree directly and do
     * not walk this descriptor.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("RpcResult") {
        element("ok", JsonPrimitive.serializer().descriptor)
        element("value", JsonElement.serializer().descriptor, isOptional = true)
        element("error", RpcError.serializer().descriptor, isOptional = true)
    }

    /**
     * The Ok branch writes the value as given, JSON null included; the Err branch nests the error
     * encoded through wireJson.
     */
    override fun serialize(encoder: Encoder, value: RpcResult<JsonElement>) {
        val element = when (value) {
            is RpcResult.Ok -> buildJsonObject {
                put("ok", JsonPrimitive(true))
                put("value", value.value)
            }
            is RpcResult.Err -> buildJsonObject {
                put("ok", JsonPrimitive(false))
                put("error", encodeToJsonElement(RpcError.serializer(), value.error))
            }
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    /**
     * {"ok":true} with no value gives Ok(JsonNull); {"ok":false} without error, or ok missing or
     * not a boolean, throws SerializationException; input that is not an object fails in
     * jsonObject.
     */
    override fun deserialize(decoder: Decoder): RpcResult<JsonElement> {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        return when (element["ok"]?.jsonPrimitive?.booleanOrNull) {
            true -> RpcResult.Ok(element["value"] ?: JsonNull)
            false -> RpcResult.Err(
                decodeFromJsonElement(RpcError.serializer(), element["error"] ?: throw SerializationException("RPC error without error")),
            )
            null -> throw SerializationException("RPC result without ok")
        }
    }
}
