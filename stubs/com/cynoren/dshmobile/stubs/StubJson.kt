/*
 * Stand-in code, NOT part of the app: small JSON helpers shared by the stand-ins in stubs/ (the
 * harness, the relay and the update feed). The stand-ins speak the app's protocol in raw JSON, as
 * a real host would, and never use the app's own classes to do it.
 */
package com.cynoren.dshmobile.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** The error code a host gives for arguments a method refuses. */
const val ARGUMENTS_INVALID = "gateway/arguments-invalid"

/** The error code a host gives for a method it does not have. */
const val INVOCATION_UNAVAILABLE = "gateway/invocation-unavailable"

/** An RPC (or stream) refused with [code]; the answer carries [details] when given. */
class RpcFailure(val code: String, message: String, val details: JsonElement? = null) : Exception(message)

val stubJson = Json { ignoreUnknownKeys = true }

/** A JSON object of [pairs]; a null value leaves its key out. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(LinkedHashMap<String, JsonElement>().apply { pairs.forEach { (k, v) -> if (v != null) put(k, json(v)) } })

fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> throw IllegalArgumentException("not JSON: ${value::class}")
}

fun parseObject(text: String): JsonObject =
    runCatching { stubJson.parseToJsonElement(text) as JsonObject }.getOrElse { throw RpcFailure(ARGUMENTS_INVALID, "not a JSON object") }

private fun JsonObject.primitive(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

fun JsonObject.str(key: String): String? = primitive(key)?.contentOrNull
fun JsonObject.int(key: String): Int? = primitive(key)?.intOrNull
fun JsonObject.long(key: String): Long? = primitive(key)?.longOrNull
fun JsonObject.bool(key: String): Boolean? = primitive(key)?.booleanOrNull
fun JsonObject.objOrNull(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.list(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()

/** A string argument the method cannot do without. */
fun JsonObject.need(key: String): String = str(key) ?: throw RpcFailure(ARGUMENTS_INVALID, "\"$key\" is required")

/** The `{"request": {...}}` of a payload; a method with arguments refuses a payload without it. */
fun JsonObject.request(): JsonObject = objOrNull("request") ?: throw RpcFailure(ARGUMENTS_INVALID, "\"request\" is required")
