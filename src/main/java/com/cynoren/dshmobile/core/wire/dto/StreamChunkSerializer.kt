/*
 * Converts stream chunks to and from JSON by hand, switching on the object's type field. Decoding
 * reads the whole element, then hands it to the matching subclass serializer. An unmatched type
 * keeps the element as it came, and encoding writes that element back unchanged, so an unknown
 * chunk survives a round trip. Both directions cast to the Json encoder and decoder, so only the
 * Json format can use it.
 */
package com.cynoren.dshmobile.core.wire.dto

import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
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

/** Reads a stream chunk by its `type`; an unknown type is kept whole as an [UnknownStreamChunk]. */
object StreamChunkSerializer : KSerializer<StreamChunk> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("StreamChunk") {
        element("type", PrimitiveSerialDescriptor("StreamChunk.type", PrimitiveKind.STRING))
    }

    /**
     * The when has no else branch, so a new StreamChunk subclass will not compile here until it
     * gets one.
     */
    override fun serialize(encoder: Encoder, value: StreamChunk) {
        val element = when (value) {
            is StreamChunk.TextDelta -> encodeWithType(StreamChunk.TextDelta.serializer(), value)
            is StreamChunk.ReasoningDelta -> encodeWithType(StreamChunk.ReasoningDelta.serializer(), value)
            is UnknownStreamChunk -> value.raw
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): StreamChunk {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // A missing or null type becomes an empty type name on an unknown chunk; a type that is an
        // object or array makes jsonPrimitive throw.
        return when (val type = element["type"]?.jsonPrimitive?.contentOrNull) {
            "text" -> decodeFromJsonElement(StreamChunk.TextDelta.serializer(), element)
            "reasoning" -> decodeFromJsonElement(StreamChunk.ReasoningDelta.serializer(), element)
            else -> UnknownStreamChunk(type.orEmpty(), element)
        }
    }
}
