/*
 * Converts history records to and from JSON using their "kind" string. Event and epoch records go
 * through their generated serializers on the whole object. Any other kind is kept as Unknown
 * holding that object, and encoding writes the raw object back, so records of other kinds survive
 * a read and write unchanged.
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
 * Reads a history record by its `kind`; an unknown kind is kept whole as
 * [SessionHistoryRecord.Unknown].
 */
object SessionHistoryRecordSerializer : KSerializer<SessionHistoryRecord> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SessionHistoryRecord") {
        element("kind", PrimitiveSerialDescriptor("SessionHistoryRecord.kind", PrimitiveKind.STRING))
    }

    /**
     * Works only with JSON: both directions cast to the JSON encoder or decoder, and the value
     * passes through a JsonElement.
     */
    override fun serialize(encoder: Encoder, value: SessionHistoryRecord) {
        val element = when (value) {
            is SessionHistoryRecord.Event -> encodeToJsonElement(SessionHistoryRecord.Event.serializer(), value)
            is SessionHistoryRecord.Epoch -> encodeToJsonElement(SessionHistoryRecord.Epoch.serializer(), value)
            is SessionHistoryRecord.Unknown -> value.raw
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): SessionHistoryRecord {
        // The record must be a JSON object, or jsonObject throws.
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // A missing or null "kind" becomes Unknown with kind "", and {"kind":"note"} becomes
        // Unknown("note", object).
        return when (val kind = element["kind"]?.jsonPrimitive?.contentOrNull) {
            "event" -> decodeFromJsonElement(SessionHistoryRecord.Event.serializer(), element)
            "epoch" -> decodeFromJsonElement(SessionHistoryRecord.Epoch.serializer(), element)
            else -> SessionHistoryRecord.Unknown(kind.orEmpty(), element)
        }
    }
}
