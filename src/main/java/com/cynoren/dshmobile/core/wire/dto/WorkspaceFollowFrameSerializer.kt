/*
 * Converts workspace/follow frames to and from JSON by the type string. Decoding reads the whole
 * object and gives it to the serializer of the matching frame subclass. Any other type keeps the
 * object whole in Unknown, and encoding writes that raw object back, so frames this client doesn't
 * know pass through unchanged. Only the Json format works, since both directions cast to the Json
 * encoder and decoder.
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
 * Reads a `workspace/follow` frame by its `type`; an unknown type is kept whole as
 * [WorkspaceFollowFrame.Unknown].
 */
object WorkspaceFollowFrameSerializer : KSerializer<WorkspaceFollowFrame> {
    /**
     * Describes only the type discriminator; the real shape of each frame comes from the subclass
     * serializers that serialize and deserialize call.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("WorkspaceFollowFrame") {
        element("type", PrimitiveSerialDescriptor("WorkspaceFollowFrame.type", PrimitiveKind.STRING))
    }

    override fun serialize(encoder: Encoder, value: WorkspaceFollowFrame) {
        // An expression when without else: adding a frame subclass breaks compilation here until
        // it has a branch, while deserialize keeps the new type as Unknown until it gets one too.
        val element = when (value) {
            is WorkspaceFollowFrame.Archived -> encodeToJsonElement(WorkspaceFollowFrame.Archived.serializer(), value)
            is WorkspaceFollowFrame.Baseline -> encodeToJsonElement(WorkspaceFollowFrame.Baseline.serializer(), value)
            is WorkspaceFollowFrame.Order -> encodeToJsonElement(WorkspaceFollowFrame.Order.serializer(), value)
            is WorkspaceFollowFrame.Pinned -> encodeToJsonElement(WorkspaceFollowFrame.Pinned.serializer(), value)
            is WorkspaceFollowFrame.Remove -> encodeToJsonElement(WorkspaceFollowFrame.Remove.serializer(), value)
            is WorkspaceFollowFrame.Upsert -> encodeToJsonElement(WorkspaceFollowFrame.Upsert.serializer(), value)
            is WorkspaceFollowFrame.Unknown -> value.raw
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): WorkspaceFollowFrame {
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // Example: {"type":"rename","id":"w"} becomes Unknown("rename", that object) and encodes
        // back to the same object. A missing type gives an empty type name, and a frame that is
        // not an object makes jsonObject throw.
        return when (val type = element["type"]?.jsonPrimitive?.contentOrNull) {
            "archived" -> decodeFromJsonElement(WorkspaceFollowFrame.Archived.serializer(), element)
            "baseline" -> decodeFromJsonElement(WorkspaceFollowFrame.Baseline.serializer(), element)
            "order" -> decodeFromJsonElement(WorkspaceFollowFrame.Order.serializer(), element)
            "pinned" -> decodeFromJsonElement(WorkspaceFollowFrame.Pinned.serializer(), element)
            "remove" -> decodeFromJsonElement(WorkspaceFollowFrame.Remove.serializer(), element)
            "upsert" -> decodeFromJsonElement(WorkspaceFollowFrame.Upsert.serializer(), element)
            else -> WorkspaceFollowFrame.Unknown(type.orEmpty(), element)
        }
    }
}
