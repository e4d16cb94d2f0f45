/*
 * Converts session/control frames to and from JSON using their "type" string. Baseline, queue,
 * projection and jobs frames use their generated serializers on the whole object, discriminator
 * included. Any other type is wrapped as Unknown with the raw object, and encoding writes that raw
 * object back, so a frame this client does not model passes through unchanged.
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
 * Reads a `session/control` frame by its `type`; an unknown type is kept whole as
 * [SessionControlFrame.Unknown].
 */
object SessionControlFrameSerializer : KSerializer<SessionControlFrame> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SessionControlFrame") {
        element("type", PrimitiveSerialDescriptor("SessionControlFrame.type", PrimitiveKind.STRING))
    }

    override fun serialize(encoder: Encoder, value: SessionControlFrame) {
        // Each branch yields a JsonElement that the JSON encoder writes as is; adding a frame
        // subtype needs a branch here and a matching string in deserialize.
        val element = when (value) {
            is SessionControlFrame.Baseline -> encodeToJsonElement(SessionControlFrame.Baseline.serializer(), value)
            is SessionControlFrame.Queue -> encodeToJsonElement(SessionControlFrame.Queue.serializer(), value)
            is SessionControlFrame.Projection -> encodeToJsonElement(SessionControlFrame.Projection.serializer(), value)
            is SessionControlFrame.Jobs -> encodeToJsonElement(SessionControlFrame.Jobs.serializer(), value)
            is SessionControlFrame.Unknown -> value.raw
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): SessionControlFrame {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // A missing or null "type" becomes an Unknown with type "", and {"type":"presence"}
        // becomes Unknown("presence", object). A "type" that is an object or array throws in
        // jsonPrimitive.
        return when (val type = element["type"]?.jsonPrimitive?.contentOrNull) {
            "baseline" -> decodeFromJsonElement(SessionControlFrame.Baseline.serializer(), element)
            "queue" -> decodeFromJsonElement(SessionControlFrame.Queue.serializer(), element)
            "projection" -> decodeFromJsonElement(SessionControlFrame.Projection.serializer(), element)
            "jobs" -> decodeFromJsonElement(SessionControlFrame.Jobs.serializer(), element)
            else -> SessionControlFrame.Unknown(type.orEmpty(), element)
        }
    }
}
