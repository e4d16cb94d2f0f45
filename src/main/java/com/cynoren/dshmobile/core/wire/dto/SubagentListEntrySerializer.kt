/*
 * Converts subagent entries to and from JSON by their kind. Decoding reads the whole object, picks
 * the subclass serializer by the kind string, and keeps any other kind whole. Encoding writes
 * known entries through their own serializers and an unknown entry's raw object as it came, so
 * that entry round-trips unchanged. Casting to the Json encoder and decoder ties it to the Json
 * format.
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
 * Reads a subagent entry by its `kind`; an unknown kind is kept whole as an
 * [UnknownSubagentListEntry].
 */
object SubagentListEntrySerializer : KSerializer<SubagentListEntry> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SubagentListEntry") {
        element("kind", PrimitiveSerialDescriptor("SubagentListEntry.kind", PrimitiveKind.STRING))
    }

    override fun serialize(encoder: Encoder, value: SubagentListEntry) {
        // No else branch: a new SubagentListEntry subclass must get a branch here before this
        // compiles, while deserialize would keep its kind as unknown.
        val element = when (value) {
            is SubagentListEntry.ChildOneShot -> encodeToJsonElement(SubagentListEntry.ChildOneShot.serializer(), value)
            is SubagentListEntry.ChildContinuable -> encodeToJsonElement(SubagentListEntry.ChildContinuable.serializer(), value)
            is SubagentListEntry.ChildExternal -> encodeToJsonElement(SubagentListEntry.ChildExternal.serializer(), value)
            is UnknownSubagentListEntry -> value.raw
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): SubagentListEntry {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // Example: {"kind":"child-continuable","childSessionId":"c1"} decodes as ChildContinuable
        // with label null and running false. A missing or null kind becomes an unknown entry with
        // an empty kind.
        return when (val kind = element["kind"]?.jsonPrimitive?.contentOrNull) {
            "child-one-shot" -> decodeFromJsonElement(SubagentListEntry.ChildOneShot.serializer(), element)
            "child-continuable" -> decodeFromJsonElement(SubagentListEntry.ChildContinuable.serializer(), element)
            "child-external" -> decodeFromJsonElement(SubagentListEntry.ChildExternal.serializer(), element)
            else -> UnknownSubagentListEntry(kind.orEmpty(), element)
        }
    }
}
