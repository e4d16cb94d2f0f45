/*
 * Converts assistant stream frames to and from JSON using their "type" string. Start, chunk and
 * end frames go through their generated serializers on a whole-object JsonElement. Any other type
 * becomes an Unknown frame that still exposes the attempt id and revision. That frame keeps the
 * raw object, so encoding writes it back exactly as received.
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
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads an assistant stream frame by its `type`; an unknown type is kept whole as
 * [SessionAssistantStreamFrame.Unknown].
 */
object SessionAssistantStreamFrameSerializer : KSerializer<SessionAssistantStreamFrame> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SessionAssistantStreamFrame") {
        element("type", PrimitiveSerialDescriptor("SessionAssistantStreamFrame.type", PrimitiveKind.STRING))
    }

    override fun serialize(encoder: Encoder, value: SessionAssistantStreamFrame) {
        // Unknown is written as its raw object, not rebuilt from its fields, so changing its type,
        // attemptId or revision does not change the output.
        val element = when (value) {
            is SessionAssistantStreamFrame.Start -> encodeToJsonElement(SessionAssistantStreamFrame.Start.serializer(), value)
            is SessionAssistantStreamFrame.Chunk -> encodeToJsonElement(SessionAssistantStreamFrame.Chunk.serializer(), value)
            is SessionAssistantStreamFrame.End -> encodeToJsonElement(SessionAssistantStreamFrame.End.serializer(), value)
            is SessionAssistantStreamFrame.Unknown -> value.raw
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): SessionAssistantStreamFrame {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // Missing or malformed values fall back to defaults: no "type" gives "", no "attemptId"
        // gives "", and a "revision" that is absent, null or not an Int gives 0. For example,
        // {"type":"tick","attemptId":"a1","revision":7} becomes Unknown("tick", "a1", 7, raw).
        return when (val type = element["type"]?.jsonPrimitive?.contentOrNull) {
            "start" -> decodeFromJsonElement(SessionAssistantStreamFrame.Start.serializer(), element)
            "chunk" -> decodeFromJsonElement(SessionAssistantStreamFrame.Chunk.serializer(), element)
            "end" -> decodeFromJsonElement(SessionAssistantStreamFrame.End.serializer(), element)
            else -> SessionAssistantStreamFrame.Unknown(
                type = type.orEmpty(),
                attemptId = element["attemptId"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                revision = element["revision"]?.jsonPrimitive?.intOrNull ?: 0,
                raw = element,
            )
        }
    }
}
