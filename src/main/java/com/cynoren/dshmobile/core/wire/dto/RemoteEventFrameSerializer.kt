/*
 * Converts remote event frames between Kotlin objects and JSON by dispatching on the "type" string
 * in both directions. Encoding turns a frame into a JsonElement with the concrete subtype's
 * generated serializer and hands that element to the JSON encoder. Decoding first reads a whole
 * JSON object, looks at "type", and then decodes that same object with the matching subtype
 * serializer. Unknown frames carry their raw object, so they can be written back unchanged.
 */
package com.cynoren.dshmobile.core.wire.dto

import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.encodeToJsonElement
import kotlinx.serialization.KSerializer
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

/**
 * Reads a `$events` frame by its `type`; an unknown type is kept whole as
 * [RemoteEventFrame.Unknown].
 */
object RemoteEventFrameSerializer : KSerializer<RemoteEventFrame> {
    /**
     * Declares only the discriminator element; the actual shape of each frame comes from the
     * subtype serializers.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("RemoteEventFrame") {
        element("type", PrimitiveSerialDescriptor("RemoteEventFrame.type", PrimitiveKind.STRING))
    }

    /**
     * Works only with a JSON encoder; any other Encoder fails the cast.
     */
    override fun serialize(encoder: Encoder, value: RemoteEventFrame) {
        val element = when (value) {
            is RemoteEventFrame.Ready -> encodeToJsonElement(RemoteEventFrame.Ready.serializer(), value)
            is RemoteEventFrame.Waterfall -> encodeToJsonElement(RemoteEventFrame.Waterfall.serializer(), value)
            is RemoteEventFrame.Cancel -> encodeToJsonElement(RemoteEventFrame.Cancel.serializer(), value)
            is RemoteEventFrame.Emit -> encodeToJsonElement(RemoteEventFrame.Emit.serializer(), value)
            is RemoteEventFrame.Unknown -> value.raw
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): RemoteEventFrame {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // A missing or null "type" reaches the else branch and is kept as an empty type; for
        // example {"type":"ping"} becomes Unknown("ping", that object).
        return when (val type = element["type"]?.jsonPrimitive?.contentOrNull) {
            "ready" -> decodeFromJsonElement(RemoteEventFrame.Ready.serializer(), element)
            "waterfall" -> decodeFromJsonElement(RemoteEventFrame.Waterfall.serializer(), element)
            "cancel" -> decodeFromJsonElement(RemoteEventFrame.Cancel.serializer(), element)
            "emit" -> decodeFromJsonElement(RemoteEventFrame.Emit.serializer(), element)
            else -> RemoteEventFrame.Unknown(type.orEmpty(), element)
        }
    }
}
