/*
 * Reads and writes job follow frames through JSON trees, choosing the concrete frame class by the
 * type key and keeping frames of other types whole.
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
 * Reads a job follow frame by its `type`; an unknown type is kept whole as
 * [JobFollowFrame.Unknown].
 */
object JobFollowFrameSerializer : KSerializer<JobFollowFrame> {
    /**
     * Names only the type key; serialize and deserialize handle the tree directly.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("JobFollowFrame") {
        element("type", PrimitiveSerialDescriptor("JobFollowFrame.type", PrimitiveKind.STRING))
    }

    /**
     * Known frames are encoded with their own serializer through wireJson; Unknown writes back its
     * raw object unchanged.
     */
    override fun serialize(encoder: Encoder, value: JobFollowFrame) {
        val element = when (value) {
            is JobFollowFrame.Opened -> encodeToJsonElement(JobFollowFrame.Opened.serializer(), value)
            is JobFollowFrame.Output -> encodeToJsonElement(JobFollowFrame.Output.serializer(), value)
            is JobFollowFrame.Status -> encodeToJsonElement(JobFollowFrame.Status.serializer(), value)
            is JobFollowFrame.Unknown -> value.raw
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    /**
     * Input that is not an object fails in jsonObject.
     */
    override fun deserialize(decoder: Decoder): JobFollowFrame {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // A missing or null type gives Unknown with type ""; a known type whose fields do not fit
        // throws SerializationException rather than falling back to Unknown.
        return when (val type = element["type"]?.jsonPrimitive?.contentOrNull) {
            "opened" -> decodeFromJsonElement(JobFollowFrame.Opened.serializer(), element)
            "output" -> decodeFromJsonElement(JobFollowFrame.Output.serializer(), element)
            "status" -> decodeFromJsonElement(JobFollowFrame.Status.serializer(), element)
            else -> JobFollowFrame.Unknown(type.orEmpty(), element)
        }
    }
}
