/*
 * Converts session/follow frames to and from JSON. Snapshots use their generated serializer on the
 * whole object. Entry and assistant-stream frames are envelopes whose payload sits under "record"
 * or "frame", and that payload is handled by SessionHistoryRecordSerializer or
 * SessionAssistantStreamFrameSerializer. Encoding builds the envelope by hand and decoding unwraps
 * it, so both sides must agree on the key names.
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
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Reads a `session/follow` frame by its `type`: a snapshot, an `entry` carrying one history
 * `record`, or an `assistant-stream` frame carrying one stream `frame`.
 */
object SessionFollowFrameSerializer : KSerializer<SessionFollowFrame> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SessionFollowFrame") {
        element("type", PrimitiveSerialDescriptor("SessionFollowFrame.type", PrimitiveKind.STRING))
    }

    override fun serialize(encoder: Encoder, value: SessionFollowFrame) {
        val element = when (value) {
            is SessionFollowFrame.Snapshot -> encodeToJsonElement(SessionFollowFrame.Snapshot.serializer(), value)
            is SessionFollowFrame.Entry -> buildJsonObject {
                // The envelope carries only "type" and the payload; an unknown record is written
                // back through the record serializer's raw path.
                put("type", "entry")
                put("record", encodeToJsonElement(SessionHistoryRecordSerializer, value.record))
            }
            is SessionFollowFrame.AssistantStream -> buildJsonObject {
                put("type", "assistant-stream")
                put("frame", encodeToJsonElement(SessionAssistantStreamFrameSerializer, value.frame))
            }
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    /**
     * Snapshot fields sit beside "type" in the same object, unlike the wrapped payloads.
     */
    override fun deserialize(decoder: Decoder): SessionFollowFrame {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // Unknown follow types throw, but unknown payloads do not. For example,
        // {"type":"assistant-stream","frame":{"type":"x"}} becomes an AssistantStream holding an
        // Unknown frame, while {"type":"x"} fails.
        return when (val type = element["type"]?.jsonPrimitive?.contentOrNull) {
            "snapshot" -> decodeFromJsonElement(SessionFollowFrame.Snapshot.serializer(), element)
            "entry" -> SessionFollowFrame.Entry(
                decodeFromJsonElement(SessionHistoryRecordSerializer, element.member("record")),
            )
            "assistant-stream" -> SessionFollowFrame.AssistantStream(
                decodeFromJsonElement(SessionAssistantStreamFrameSerializer, element.member("frame")),
            )
            else -> throw SerializationException("unknown SessionFollowFrame type: $type")
        }
    }
}

/**
 * Fetches a required payload key and throws SerializationException when it is absent, so
 * {"type":"entry"} without a record fails with a message naming "record".
 */
private fun JsonObject.member(key: String): JsonElement =
    get(key) ?: throw SerializationException("session/follow frame without \"$key\"")
