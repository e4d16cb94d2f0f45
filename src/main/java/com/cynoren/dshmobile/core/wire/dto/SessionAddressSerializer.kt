/*
 * Converts a session address to and from JSON using its "kind" string. Encoding writes the element
 * produced by the generated serializer of Session or Subagent. Decoding reads the whole object,
 * checks "kind", and decodes that same object with the matching serializer, so the subtype sees
 * the "kind" key too.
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

/**
 * Reads and writes a session address by its `kind`: a session, or a subagent of a parent session.
 */
object SessionAddressSerializer : KSerializer<SessionAddress> {
    /**
     * Only the discriminator is described here.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SessionAddress") {
        element("kind", PrimitiveSerialDescriptor("SessionAddress.kind", PrimitiveKind.STRING))
    }

    override fun serialize(encoder: Encoder, value: SessionAddress) {
        // Exhaustive over the two address kinds, so a third subtype needs a branch here and
        // another in deserialize.
        val element = when (value) {
            is SessionAddress.Session -> encodeToJsonElement(SessionAddress.Session.serializer(), value)
            is SessionAddress.Subagent -> encodeToJsonElement(SessionAddress.Subagent.serializer(), value)
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): SessionAddress {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // Addresses have no fallback: {"kind":"other"} throws a SerializationException naming
        // "other", and a missing kind is reported as "null".
        return when (val kind = element["kind"]?.jsonPrimitive?.contentOrNull) {
            "session" -> decodeFromJsonElement(SessionAddress.Session.serializer(), element)
            "subagent" -> decodeFromJsonElement(SessionAddress.Subagent.serializer(), element)
            else -> throw SerializationException("unknown SessionAddress kind: $kind")
        }
    }
}
