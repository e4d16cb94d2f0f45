package com.cynoren.dshmobile.core.wire

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Daemon `cotTranslation/limits`: fetches the advertised translation limits. */
suspend fun DshApiClient.translationLimits(): RpcResult<TranslationLimits> =
    call("cotTranslation/limits", JsonObject(emptyMap()), TranslationLimits.serializer())

/**
 * Daemon `cotTranslation/translate`: translates one chunk of text for the given session and
 * returns the translated text.
 */
suspend fun DshApiClient.translateReasoning(
    sessionId: String,
    text: String,
    targetLanguage: String,
    provider: String,
): RpcResult<String> = call(
    method = "cotTranslation/translate",
    params = buildJsonObject {
        putJsonObject("request") {
            put("sessionId", sessionId)
            put("text", text)
            put("targetLanguage", targetLanguage)
            put("provider", provider)
        }
    },
    resultSerializer = String.serializer(),
)

/**
 * Splits text into chunks of at most [maxChars] UTF-16 code units, never cutting inside a
 * surrogate pair.
 */
fun translationFragments(text: String, maxChars: Int): List<String> {
    // At 1, a chunk could not hold a surrogate pair. The end-- step would then set end to offset
    // and loop forever.
    require(maxChars >= 2)
    val fragments = mutableListOf<String>()
    var offset = 0
    while (offset < text.length) {
        var end = (offset + maxChars).coerceAtMost(text.length)
        // With maxChars 4, "abc😀d" is split as "abc" and "😀d" rather than cutting the emoji in
        // half.
        if (end < text.length && text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()) end--
        fragments.add(text.substring(offset, end))
        offset = end
    }
    // Empty text yields an empty list.
    return fragments
}
