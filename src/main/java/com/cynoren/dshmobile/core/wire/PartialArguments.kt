package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Best-effort recovery of the `arguments` object from possibly incomplete tool-call argument text.
 *
 * Extracts only top-level, string-valued keys. Nested objects/arrays are tracked only for their
 * depth and never descended into.
 */
fun partialArgumentStrings(raw: String): JsonObject {
    // Only the first 65,536 characters are scanned.
    val input = raw.take(65_536)
    val result = LinkedHashMap<String, JsonElement>()
    var i = 0
    var depth = 0

    // Reads the JSON string starting at the opening quote at `i`, leaving `i` just past it.
    // An unterminated string is closed and retried, dropping trailing characters a few times
    // so a partial escape sequence doesn't spoil it.
    fun readJsonString(): String? {
        val opening = i
        i++
        var escape = false
        while (i < input.length) {
            val c = input[i++]
            if (escape) {
                escape = false
            } else if (c == '\\') {
                escape = true
            } else if (c == '"') {
                // Extract just this string's JSON text and let kotlinx.serialization unescape it.
                return runCatching {
                    wireJson.parseToJsonElement(input.substring(opening, i)).jsonPrimitive.content
                }.getOrNull()
            }
        }
        var tail = input.substring(opening)
        repeat(7) {
            val salvaged = runCatching {
                wireJson.parseToJsonElement(tail + "\"").jsonPrimitive.content
            }.getOrNull()
            if (salvaged != null) return salvaged
            if (tail.length > 1) tail = tail.dropLast(1)
        }
        return null
    }

    while (i < input.length) {
        when (input[i]) {
            '{', '[' -> {
                depth++
                i++
            }

            '}', ']' -> {
                depth--
                i++
            }

            '"' -> {
                val s = readJsonString()

                // Whitespace between a key and its colon is allowed, matching JSON.
                while (i < input.length && input[i].isWhitespace()) i++
                if (depth == 1 && s != null) {
                    val colon = input.getOrNull(i)
                    if (colon == ':') {
                        i++
                        while (i < input.length && input[i].isWhitespace()) i++
                        val valueStart = input.getOrNull(i)
                        // Non-string values are not read here. The main loop steps over them, and
                        // their brackets still adjust depth.
                        if (valueStart == '"') {
                            val value = readJsonString()
                            // A repeated key overwrites the earlier value but keeps its original
                            // position in the map.
                            if (value != null) result[s] = JsonPrimitive(value)
                        }
                    }
                }
            }

            else -> i++
        }
    }
    return JsonObject(result)
}
