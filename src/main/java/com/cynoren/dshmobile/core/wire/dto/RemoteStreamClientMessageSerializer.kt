/*
 * Converts client frames of the stream multiplexer to and from JSON using the "type" string. Both
 * directions go through a JsonElement. Encoding turns the frame into an element with the concrete
 * frame's generated serializer. Decoding reads the full object, dispatches on "type", and decodes
 * that object with the matching serializer. The object is internal, so only this module can refer
 * to it.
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

/** A client frame of the stream multiplexer, told apart by its `type`: open, item, end or cancel. */
internal object RemoteStreamClientMessageSerializer : KSerializer<RemoteStreamClientMessage> {
    /**
     * Names only the "type" key; every other field comes from the concrete frame serializers.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("RemoteStreamClientMessage") {
        element("type", PrimitiveSerialDescriptor("RemoteStreamClientMessage.type", PrimitiveKind.STRING))
    }

    override fun serialize(encoder: Encoder, value: RemoteStreamClientMessage) {
        // Every client frame kind has a branch and none is kept raw, so the output is exactly what
        // the subtype serializer produces.
        val element = when (value) {
            is RemoteStreamClientMessage.Open -> encodeToJsonElement(RemoteStreamClientMessage.Open.serializer(), value)
            is RemoteStreamClientMessage.Item -> encodeToJsonElement(RemoteStreamClientMessage.Item.serializer(), value)
            is RemoteStreamClientMessage.End -> encodeToJsonElement(RemoteStreamClientMessage.End.serializer(), value)
            is RemoteStreamClientMessage.Cancel -> encodeToJsonElement(RemoteStreamClientMessage.Cancel.serializer(), value)
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): RemoteStreamClientMessage {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // A type other than open, item, end or cancel throws SerializationException. A "type" that
        // is an object or array throws even earlier, inside jsonPrimitive.
        return when (val type = element["type"]?.jsonPrimitive?.contentOrNull) {
            "open" -> decodeFromJsonElement(RemoteStreamClientMessage.Open.serializer(), element)
            "item" -> decodeFromJsonElement(RemoteStreamClientMessage.Item.serializer(), element)
            "end" -> decodeFromJsonElement(RemoteStreamClientMessage.End.serializer(), element)
            "cancel" -> decodeFromJsonElement(RemoteStreamClientMessage.Cancel.serializer(), element)
            else -> throw SerializationException("unknown client stream frame type: $type")
        }
    }
}
