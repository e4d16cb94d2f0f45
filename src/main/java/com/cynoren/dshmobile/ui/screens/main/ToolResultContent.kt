/*
 * Turns a tool result's JSON content into text, images or an error message. Content that is a JSON
 * array is decoded block by block into ContentBlock values, and each reader keeps the kind it
 * needs.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.ToolResultNode
import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.dto.ContentBlock
import com.cynoren.dshmobile.core.wire.dto.ImageAttachmentRef
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The content blocks of a tool result's [content]; blocks that do not decode are skipped. */
private fun contentBlocks(content: JsonElement?): List<ContentBlock> =
    (content as? JsonArray).orEmpty().mapNotNull { runCatching { decodeFromJsonElement(ContentBlock.serializer(), it) }.getOrNull() }

/** The images a tool result's [content] holds. */
internal fun toolResultImages(content: JsonElement?): List<ImageAttachmentRef> =
    contentBlocks(content).filterIsInstance<ContentBlock.Image>().map { it.attachment }

/** The text of [result]: its text blocks joined by newlines, or its content when that is a plain string; null when blank. */
fun flattenContent(result: ToolResultNode): String? {
    val content = result.content
    // A JSON string is taken whole; anything else goes through the block decoder, so a number or
    // an object yields no blocks and an empty text.
    val text = if (content is JsonPrimitive && content.isString) content.content
    else contentBlocks(content).filterIsInstance<ContentBlock.Text>().joinToString("\n") { it.text }
    // Empty or whitespace-only text becomes null.
    return text.takeIf { it.isNotBlank() }
}

/** The message of a failed tool's [content] when it is an error object (`message`, or `error` as text or object). */
fun toolFailureMessage(content: JsonElement): String? {
    val obj = content as? JsonObject ?: return null
    // JSON null, non-primitive values and blank strings all count as absent.
    fun JsonElement?.text() = (this as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    // Tried in order: a top-level message, error as text, then error.message, so
    // {"error":{"message":"denied"}} gives denied.
    return obj["message"].text() ?: obj["error"].text() ?: (obj["error"] as? JsonObject)?.get("message").text()
}

