/*
 * Converts AssistantStreamOutcome to and from JSON by hand, choosing the subtype from the "kind"
 * string. Decoding reads the whole object as a JsonElement, then hands it to the Committed or
 * Abandoned serializer, or wraps it in Unknown. Encoding reverses this and writes Unknown's raw
 * element back unchanged, so kinds the client does not recognize survive a round trip. Both paths
 * cast to the JSON encoder or decoder, so any other format fails the cast.
 */
package com.cynoren.dshmobile.core.wire.dto

import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.encodeToJsonElement
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AssistantStreamOutcomeSerializer : KSerializer<AssistantStreamOutcome> {

    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("AssistantStreamOutcome") {
        // Only "kind" is declared here; the full shape is read and written as a JsonElement
        // instead.
        element("kind", buildSerialDescriptor("kotlin.String", PrimitiveKind.STRING))
    }

    override fun serialize(encoder: Encoder, value: AssistantStreamOutcome) {
        val element = when (value) {
            is AssistantStreamOutcome.Committed -> encodeToJsonElement(AssistantStreamOutcome.Committed.serializer(), value)
            is AssistantStreamOutcome.Abandoned -> encodeToJsonElement(AssistantStreamOutcome.Abandoned.serializer(), value)
            is AssistantStreamOutcome.Unknown -> value.raw
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): AssistantStreamOutcome {
        val jsonDecoder = decoder as JsonDecoder
        // A payload that is not a JSON object throws here.
        val element = jsonDecoder.decodeJsonElement().jsonObject
        // A missing or null "kind" becomes an empty string, which matches no branch below. For
        // example, {"kind":"retry"} decodes to Unknown(kind="retry") with the whole object as raw.
        val kind = element["kind"]?.jsonPrimitive?.contentOrNull.orEmpty()
        return when (kind) {
            "committed" -> decodeFromJsonElement(AssistantStreamOutcome.Committed.serializer(), element)
            "abandoned" -> decodeFromJsonElement(AssistantStreamOutcome.Abandoned.serializer(), element)
            else -> AssistantStreamOutcome.Unknown(kind = kind, raw = element)
        }
    }
}
