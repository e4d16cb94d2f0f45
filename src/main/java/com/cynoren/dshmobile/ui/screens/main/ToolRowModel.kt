/*
 * Builds the header model that tool call rows and the trajectory ledger draw: the variant from
 * classifyTool on the tool name, the name as title, and a summary from the first telling argument.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.core.wire.wireJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A tool call's row header: its kind, its [title] (the tool's name) and a one-line [summary] of its arguments. */
data class ToolRowModel(
    val variant: ToolRowVariant,
    val title: String,
    val summary: String?,
)

/** The argument keys that say what a call works on, most telling first. */
private val SUMMARY_KEYS = listOf("command", "file_path", "path", "pattern", "query", "url", "prompt", "objective", "description")

/**
 * The header of [call]: a path argument is shown relative to [cwd]; a call whose arguments name
 * none of the telling keys has no summary.
 */
fun toolRowModel(call: ToolCallNode, cwd: String?): ToolRowModel {
    /**
     * Unparsable or non-object arguments leave args null, so every lookup misses and the summary
     * is null.
     */
    val args = runCatching { wireJson.parseToJsonElement(call.arguments) as? JsonObject }.getOrNull()
    /**
     * Keys are tried in SUMMARY_KEYS order and the first non-blank value wins; an array of strings
     * is joined, so ["a","b"] reads a, b.
     */
    val summary = SUMMARY_KEYS.firstNotNullOfOrNull { key ->
        val value = when (val v = args?.get(key)) {
            is JsonPrimitive -> v.contentOrNull
            is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.joinToString(", ")
            else -> null
        }?.takeIf { it.isNotBlank() } ?: return@firstNotNullOfOrNull null
        // Path values go through relativizeToCwd with cwd; other values keep only their first
        // line, so a two-line command shows just its first line.
        if (key == "file_path" || key == "path") relativizeToCwd(value, cwd) else value.lineSequence().first()
    }
    return ToolRowModel(classifyTool(call.name), call.name, summary)
}
