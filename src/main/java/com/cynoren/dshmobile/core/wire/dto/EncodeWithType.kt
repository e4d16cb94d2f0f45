/*
 * Encodes a value to JSON, then copies the resulting object's entries into a new object and adds a
 * "type" entry set to the serializer's serial name.
 */
package com.cynoren.dshmobile.core.wire.dto

import com.cynoren.dshmobile.core.wire.encodeToJsonElement
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

internal fun <T> encodeWithType(
    serializer: SerializationStrategy<T>,
    value: T,
): JsonElement {
    val raw = encodeToJsonElement(serializer, value)
    return withType(raw, serializer.descriptor.serialName)
}

/** Copies the object and adds a "type" entry with the given name. */
private fun withType(
    element: JsonElement,
    typeName: String,
): JsonElement {
    // Throws if the encoded value is not a JSON object, such as a primitive or a list.
    val obj = element.jsonObject
    val type = JsonPrimitive(typeName)
    val map = LinkedHashMap<String, JsonElement>()
    map.putAll(obj)
    // Written after the copy, so any "type" entry from the encoded value is overwritten and keeps
    // its original position.
    map["type"] = type
    return JsonObject(map)
}
