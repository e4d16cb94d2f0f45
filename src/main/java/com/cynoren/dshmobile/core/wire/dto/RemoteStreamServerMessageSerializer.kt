/*
 * Converts server frames of the stream multiplexer to and from JSON using the "type" string.
 * Encoding runs the concrete frame through its generated serializer and writes the resulting
 * element. Decoding reads the whole frame as an object, picks the serializer from "type", and
 * decodes that object with it. It mirrors the client frame serializer, except that the server side
 * has no open or cancel frame.
 */
package com.cynoren.dshmobile.core.wire.dto

import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.encodeToJsonElement
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A server frame of the stream multiplexer, told apart by its `type`: item, error or end. */
object RemoteStreamServerMessageSerializer : KSerializer<RemoteStreamServerMessage> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("RemoteStreamServerMessage") {
        element("type", PrimitiveSerialDescriptor("RemoteStreamServerMessage.type", PrimitiveKind.STRING))
    }

    override fun serialize(encoder: Encoder, value: RemoteStreamServerMessage) {
        val element = when (value) {
            is RemoteStreamServerMessage.Item -> encodeToJsonElement(RemoteStreamServerMessage.Item.serializer(), value)
            is RemoteStreamServerMessage.Error -> encodeToJsonElement(RemoteStreamServerMessage.Error.serializer(), value)
            is RemoteStreamServerMessage.End -> encodeToJsonElement(RemoteStreamServerMessage.End.serializer(), value)
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    /**
     * Casting to JsonDecoder ties decoding to JSON, and the frame must be a JSON object or
     * jsonObject throws.
     */
    override fun deserialize(decoder: Decoder): RemoteStreamServerMessage {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // Any type other than item, error or end throws, so a new server frame type makes the read
        // fail instead of being skipped.
        return when (val type = element["type"]?.jsonPrimitive?.contentOrNull) {
            "item" -> decodeFromJsonElement(RemoteStreamServerMessage.Item.serializer(), element)
            "error" -> decodeFromJsonElement(RemoteStreamServerMessage.Error.serializer(), element)
            "end" -> decodeFromJsonElement(RemoteStreamServerMessage.End.serializer(), element)
            else -> throw SerializationException("unknown server stream frame type: $type")
        }
    }
}
