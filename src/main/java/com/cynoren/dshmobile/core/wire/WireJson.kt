/*
 * Holds the single Json configuration every wire serializer shares, plus helpers that send tree
 * encoding and decoding through it, so custom serializers follow the same key, default and null
 * rules.
 */
package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * The one Json of the harness protocol. Unknown keys are skipped so a newer harness can add
 * fields; defaults are written (type tags such as "client-request" are defaults), nulls are left
 * out.
 */
@OptIn(ExperimentalSerializationApi::class)
val wireJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    // On decoding, this also lets an absent nullable field read as null.
    explicitNulls = false
}

/** Encodes [value] to a JSON tree with [wireJson]. */
fun <T> encodeToJsonElement(serializer: SerializationStrategy<T>, value: T): JsonElement =
    wireJson.encodeToJsonElement(serializer, value)

/** Decodes [element] with [wireJson]; throws a SerializationException when it doesn't fit. */
fun <T> decodeFromJsonElement(serializer: DeserializationStrategy<T>, element: JsonElement): T =
    wireJson.decodeFromJsonElement(serializer, element)
