/*
 * Reads and writes content blocks through JSON trees, choosing the concrete class by the type key
 * and keeping unknown blocks whole.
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

/**
 * Reads a content block by its `type`; an unknown type is kept whole as an [UnknownContentBlock].
 */
object ContentBlockSerializer : KSerializer<ContentBlock> {
    /**
     * Names only the type key; serialize and deserialize work on the tree and do not walk this
     * descriptor.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ContentBlock") {
        element("type", PrimitiveSerialDescriptor("ContentBlock.type", PrimitiveKind.STRING))
    }

    /**
     * Known blocks go through encodeWithType with their own serializer; an unknown block writes
     * back its raw object unchanged, so fields this code does not model survive a round trip.
     */
    override fun serialize(encoder: Encoder, value: ContentBlock) {
        val element = when (value) {
            is ContentBlock.Text -> encodeWithType(ContentBlock.Text.serializer(), value)
            is ContentBlock.Reasoning -> encodeWithType(ContentBlock.Reasoning.serializer(), value)
            is ContentBlock.Image -> encodeWithType(ContentBlock.Image.serializer(), value)
            is UnknownContentBlock -> value.raw
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    /**
     * Input that is not an object fails in jsonObject; a missing or null type gives an
     * UnknownContentBlock with type "", while a known type with bad fields, such as
     * {"type":"text"}, throws SerializationException.
     */
    override fun deserialize(decoder: Decoder): ContentBlock {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        return when (val type = element["type"]?.jsonPrimitive?.contentOrNull) {
            "text" -> decodeFromJsonElement(ContentBlock.Text.serializer(), element)
            "reasoning" -> decodeFromJsonElement(ContentBlock.Reasoning.serializer(), element)
            "image" -> decodeFromJsonElement(ContentBlock.Image.serializer(), element)
            else -> UnknownContentBlock(type.orEmpty(), element)
        }
    }
}
