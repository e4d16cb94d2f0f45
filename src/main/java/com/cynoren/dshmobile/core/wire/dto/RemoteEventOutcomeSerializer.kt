/*
 * Converts a remote event outcome to and from JSON using its "kind" string. Encoding picks the
 * generated serializer of the concrete outcome and writes the resulting JsonElement. Decoding
 * reads the whole object, reads "kind", and decodes that same object, discriminator included, with
 * the matching subtype serializer. There is no fallback type here, so every outcome must be one of
 * the three kinds.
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

/** Reads and writes the outcome of a remote event by its `kind`: result, next or rejected. */
object RemoteEventOutcomeSerializer : KSerializer<RemoteEventOutcome> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("RemoteEventOutcome") {
        element("kind", PrimitiveSerialDescriptor("RemoteEventOutcome.kind", PrimitiveKind.STRING))
    }

    override fun serialize(encoder: Encoder, value: RemoteEventOutcome) {
        // The when is exhaustive over the sealed outcome type, so a new outcome subtype stops this
        // from compiling until a branch is added.
        val element = when (value) {
            is RemoteEventOutcome.Result -> encodeToJsonElement(RemoteEventOutcome.Result.serializer(), value)
            is RemoteEventOutcome.Next -> encodeToJsonElement(RemoteEventOutcome.Next.serializer(), value)
            is RemoteEventOutcome.Rejected -> encodeToJsonElement(RemoteEventOutcome.Rejected.serializer(), value)
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): RemoteEventOutcome {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // Any other kind, or a missing one, throws SerializationException; a missing kind shows as
        // "null" in the message.
        return when (val kind = element["kind"]?.jsonPrimitive?.contentOrNull) {
            "result" -> decodeFromJsonElement(RemoteEventOutcome.Result.serializer(), element)
            "next" -> decodeFromJsonElement(RemoteEventOutcome.Next.serializer(), element)
            "rejected" -> decodeFromJsonElement(RemoteEventOutcome.Rejected.serializer(), element)
            else -> throw SerializationException("unknown RemoteEventOutcome kind: $kind")
        }
    }
}
